/*
 * Opens the system chooser to send one content URI to another app; the read-grant flag, with the
 * URI also set as clip data, lets the receiving app read it.
 */
package az.uda.cloud

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Передать файл (content://) другому приложению через системный выбор. */
fun share(context: Context, uri: Uri, mime: String) {
    val send = Intent(Intent.ACTION_SEND).setType(mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    send.clipData = ClipData.newRawUri(null, uri)
    context.startActivity(Intent.createChooser(send, "Поделиться"))
}
