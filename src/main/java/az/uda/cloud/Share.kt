package az.uda.cloud

/** Публичная ссылка на файл. */
data class Share(
    val id: String,
    val nodeId: String,
    val name: String,
    val url: String,
    val createdAt: String?,
    val expiresAt: String?,
    val downloads: Int,
    /** Файл ссылки лежит в корзине. */
    val inTrash: Boolean,
)
