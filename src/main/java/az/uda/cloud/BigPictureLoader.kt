/*
 * Holds a context, api and shot so load() later suspends on bigPicture for a nullable Bitmap.
 */
package az.uda.cloud

import android.content.Context
import android.graphics.Bitmap

internal class BigPictureLoader(
    private val context: Context,
    private val api: Api,
    private val shot: Shot,
) {
    suspend fun load(): Bitmap? = bigPicture(context, api, shot)
}
