package az.uda.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

/** Скачать [file] для передачи другому приложению — с прогрессом в [sharing]. */
suspend fun fetchShareFile(context: Context, api: Api, file: CloudFile, sharing: MutableState<Float?>): File =
    fetchToShare(context, api, file) { sharing.value = it }
