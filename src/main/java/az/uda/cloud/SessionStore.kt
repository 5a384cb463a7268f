package az.uda.cloud

/** Где живёт сессия входа. */
interface SessionStore {
    /**
     * Read the token fresh for each request, because rotated can replace it at any time.
     */
    val token: String?
    val operationId: String?
    /** Сервис выдал новый token. */
    fun rotated(token: String)
    fun saveOperationId(id: String)
    fun clear()
}
