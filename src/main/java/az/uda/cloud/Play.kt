package az.uda.cloud

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Открыть файл по адресу в приложении, которое умеет этот тип. */
fun play(context: Context, uri: Uri, mime: String) {
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(view)
}
