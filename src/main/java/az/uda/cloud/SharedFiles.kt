package az.uda.cloud

import androidx.core.content.FileProvider

/** Отдаёт файлы приложения по content://. */
class SharedFiles : FileProvider()
