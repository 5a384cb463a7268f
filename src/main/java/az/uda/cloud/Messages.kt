/*
 * Turns failures, counts and progress into the user's text. message maps an ApiException first by
 * its code, then by its HTTP status, and any other IOException to a lost connection. fileCount
 * picks the Russian plural from the last digits, and fraction clamps a share to 0..1.
 */
package az.uda.cloud

import java.io.IOException

/** The user's text for a failure. */
fun message(e: Throwable): String = when {
    // The code wins over the status: a 401 carrying "auth_invalid_credentials" reads as bad
    // credentials, not as an ended session.
    e is ApiException -> when (e.code) {
        "auth_invalid_credentials" -> "Неверный логин или пароль."
        "quota_exceeded" -> "В облаке не хватает места."
        "too_soon" -> "Слишком часто, попробуйте чуть позже."
        "too_large" -> "Файл слишком большой."
        "not_found" -> "Не найдено."
        "storage_refused" -> "Хранилище не приняло запрос, попробуйте ещё раз."
        else -> when (e.status) {
            401 -> "Сессия закончилась, войдите снова."
            403 -> "Нет доступа."
            429 -> "Слишком много попыток, попробуйте позже."
            in 500..599 -> "Сервер не ответил как надо, попробуйте позже."
            else -> "Ошибка ${e.status}: ${e.code}."
        }
    }
    // Any other IOException, timeouts included, reads as no connection.
    e is IOException -> "Нет связи с сервером. Проверьте интернет."
    else -> e.message ?: e.javaClass.simpleName
}

/**
 * The JvmName keeps this extension from clashing on the JVM with message(Throwable), which has the
 * same signature there.
 */
@JvmName("messageOf")
fun Throwable.message(): String = message(this)

/** «1 файл», «2 файла», «5 файлов». */
fun fileCount(n: Int): String {
    val word = when {
        // Checked first, since 11 to 14 take «файлов» though they end in 1 to 4: 12 → «12 файлов»,
        // but 22 → «22 файла».
        n % 100 in 11..14 -> "файлов"
        n % 10 == 1 -> "файл"
        n % 10 in 2..4 -> "файла"
        else -> "файлов"
    }
    return "$n $word"
}

/** Done of total as 0..1; an unknown or empty total gives 0. */
fun fraction(done: Number, total: Number?): Float {
    val t = total?.toDouble() ?: return 0f
    // Done 300 of a total of 200 gives 1, and a total of 0 gives 0 rather than a division by zero.
    return if (t <= 0) 0f else (done.toDouble() / t).coerceIn(0.0, 1.0).toFloat()
}
