package az.uda.cloud

/** Имя файла без знаков, которые нельзя ставить в имя (/ \ : * ? " < > | и управляющих). */
fun safeName(name: String): String =
    name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").trim().trimStart('.').take(200).ifEmpty { "file" }
