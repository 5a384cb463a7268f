package az.uda.cloud

/**
 * Runs on the caller's dispatcher; unlike loadSpace, failures propagate to the caller.
 */
private suspend fun loadCounts(db: MediaDb): Counts = db.counts()
