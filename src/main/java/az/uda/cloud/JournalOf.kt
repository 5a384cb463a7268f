/*
 * Suspend callable returning db.journal() entries as Long and String pairs; the scope argument is
 * unused.
 */
package az.uda.cloud

import kotlinx.coroutines.CoroutineScope

class JournalOf(private val db: MediaDb) : suspend (CoroutineScope) -> List<Pair<Long, String>> {

    override suspend fun invoke(scope: CoroutineScope): List<Pair<Long, String>> {
        return db.journal()
    }
}
