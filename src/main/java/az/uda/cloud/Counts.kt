package az.uda.cloud

/** File counts per state, with total and verified byte sizes. */
data class Counts(
    val all: Int, val verified: Int, val verifying: Int, val pending: Int, val failed: Int,
    val noSpace: Int, val removed: Int, val allBytes: Long, val verifiedBytes: Long,
)
