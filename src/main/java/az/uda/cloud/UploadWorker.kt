package az.uda.cloud

// An item is new when the database has not recorded its URI yet.
private fun MediaDb.isNew(item: MediaItem): Boolean =
    !known(item.uri)
