package az.uda.cloud

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.ZoneId

// Gallery data shared by the screens: the cloud listing, the built shots and their grouped entries.
class GalleryState(private val context: Context, private val api: Api, private val db: MediaDb) {

    /**
     * Null until the first refresh finishes, which tells "not built yet" apart from an empty
     * gallery.
     */
    var shots: List<Shot>? by mutableStateOf(null)
        private set

    var entries: List<Entry> by mutableStateOf(emptyList())
        private set

    var error: String? by mutableStateOf(null)
        private set

    var durations: Map<String, Long> by mutableStateOf(emptyMap())
        private set

    suspend fun refresh(cloudToo: Boolean) = show(withContext(Dispatchers.IO) {
        // The cloud is listed only when asked for or when it has never been listed.
        if (cloudToo || cloud == null) runCatching { Cleaner(api) {}.allInCloud() }
            .onSuccess {
                // A failed listing keeps the previous listing and its time; only a success clears
                // the error.
                cloud = it; cloudAt = System.currentTimeMillis(); error = null
                // Keep cached previews only for cloud files that still have one.
                Pictures.forgetAllBut(context, it.filter { it.hasPreview }.mapTo(HashSet()) { it.nodeId })
                // Some images or videos still lack a preview: kick the schedule once.
                if (!kicked && it.any { !it.hasPreview && (it.mime.startsWith("image/") || it.mime.startsWith("video/")) }) {
                    kicked = true
                    Schedule.kick(context)
                }
            }
            .onFailure { error = message(it) }

        // Nothing on the phone until it holds the photo permission.
        val whole = Access.whole(context)
        // Null both without the permission and when reading the library fails; either way no phone
        // files are offered.
        val local = if (whole)
            runCatching { Library(context).onPhone().mapTo(HashSet()) { it.uri } }.getOrNull()
        else null

        durations = if (whole) Pictures.durations(context) else emptyMap()

        // Still null if no listing has ever succeeded, so the gallery is then built without cloud
        // files.
        val onCloud = cloud ?: emptyList()
        val onPhone = local?.let { PreviewSync(context, api, db).onPhone(it) } ?: emptyMap()
        Gallery.build(onCloud, onPhone, db.sending())
    })

    // Today's date is taken on each call, so the grouping stays current.
    private fun show(built: List<Shot>) {
        shots = built
        entries = Gallery.entries(built, ZoneId.systemDefault(), LocalDate.now())
    }

    // The last cloud listing and when it was fetched.
    private var cloud: List<CloudFile>? = null
    private var cloudAt = 0L

    // The schedule is kicked at most once per instance.
    private var kicked = false

    /**
     * Before any successful listing cloudAt is 0, so the age equals the current epoch time.
     */
    val cloudAge: Long get() = System.currentTimeMillis() - cloudAt

    // Takes deleted files out of the cached previews, the cloud listing and the shown shots.
    fun removed(nodeIds: Set<String>) {
        Pictures.forget(context, nodeIds)
        cloud = cloud?.filterNot { it.nodeId in nodeIds }
        // Rebuilt from the shots already shown, without fetching; before the first refresh this
        // shows an empty gallery.
        show(shots.orEmpty().filterNot { it.cloud?.nodeId in nodeIds })
    }
}
