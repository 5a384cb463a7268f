package az.uda.cloud

import java.io.IOException

/** The user's text for a failed request; a failure that is not a request's gets the fallback. */
fun apiMessage(e: Throwable, fallback: String): String = if (e is IOException) message(e) else fallback
