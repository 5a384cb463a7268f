package az.uda.cloud

import kotlin.math.min
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * One part of the file, written to the socket in bounded chunks.
 *
 * It reports after each chunk, not each part.
 */
internal class PartBody(private val data: ByteArray, private val length: Int, private val onSent: (Long) -> Unit) : RequestBody() {
    override fun contentType(): MediaType? = null
    override fun contentLength(): Long = length.toLong()
    override fun writeTo(sink: BufferedSink) {
        var at = 0
        while (at < length) {
            // The last chunk may be shorter: 600 KiB goes out as 256, 256 and 88 KiB.
            val n = min(CHUNK, length - at)
            sink.write(data, at, n)
            sink.flush() // so it goes out now, not when the body closes
            at += n
            // The running byte count within this part, not a delta.
            onSent(at.toLong())
        }
    }
    private companion object { const val CHUNK = 256 * 1024 }
}
