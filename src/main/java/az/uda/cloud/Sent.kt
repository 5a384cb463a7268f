package az.uda.cloud

/** Что сейчас с только что отправленным файлом. */
sealed interface Sent {
    /** Загрузка ещё не подтверждена. */
    data class Waiting(val uploadId: String) : Sent

    /** Загрузка подтверждена. */
    data object Verified : Sent

    /** Исходник убран. */
    data object Removed : Sent
}
