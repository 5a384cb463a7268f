package az.uda.cloud

import java.io.IOException

/** The cloud refused a request: the HTTP status and the error code of its answer. */
class ApiException(val status: Int, val code: String) : IOException("$status $code")
