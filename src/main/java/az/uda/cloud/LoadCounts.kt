/*
 * Suspend callable and a private helper that both return db.counts(); the callable ignores its
 * scope argument.
 */
package az.uda.cloud

import kotlinx.coroutines.CoroutineScope

class LoadCounts(private val db: MediaDb) : suspend (CoroutineScope) -> Counts {

    override suspend fun invoke(scope: CoroutineScope): Counts {
        return db.counts()
    }
}

private suspend fun loadCounts(db: MediaDb): Counts = db.counts()
