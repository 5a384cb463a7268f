package az.uda.cloud

/** A file we can offer to the cloud. */
internal data class Outgoing(
    val uri: String,
    val name: String,
    val size: Long,
    val mime: String,
    val sha256: String,
)
