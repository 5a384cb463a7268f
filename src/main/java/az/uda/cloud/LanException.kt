package az.uda.cloud

import java.io.IOException

/**
 * The computer refused a request: the HTTP status, the error code of its answer and, where it
 * says so, how many bytes of the file it holds.
 */
class LanException(val status: Int, val code: String, val received: Long? = null) :
    IOException("$status $code")
