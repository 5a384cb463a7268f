package az.uda.cloud

/** Переместить один файл в корзину. */
suspend fun trashFile(api: Api, id: String) {
    // Any exception from api.trash reaches the caller unchanged.
    api.trash(id)
}
