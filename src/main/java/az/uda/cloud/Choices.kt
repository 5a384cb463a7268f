package az.uda.cloud

import android.content.Context

/** The app's settings, kept in SharedPreferences; every read sees the last write. */
class Choices(private val context: Context) {

    private val prefs = context.getSharedPreferences("choices", Context.MODE_PRIVATE)

    /** Upload new photos and videos in the background. */
    var auto: Boolean
        get() = prefs.getBoolean("auto", true)
        set(v) = prefs.edit().putBoolean("auto", v).apply()

    /** Upload only over an unmetered network. */
    var wifiOnly: Boolean
        get() = prefs.getBoolean("wifi_only", false)
        set(v) = prefs.edit().putBoolean("wifi_only", v).apply()

    /** Upload only while charging. */
    var charging: Boolean
        get() = prefs.getBoolean("charging", false)
        set(v) = prefs.edit().putBoolean("charging", v).apply()

    /** Offer to remove from the phone what is verified in the cloud. */
    var move: Boolean
        get() = prefs.getBoolean("move", false)
        set(v) = prefs.edit().putBoolean("move", v).apply()

    var photos: Boolean
        get() = prefs.getBoolean("photos", true)
        set(v) = prefs.edit().putBoolean("photos", v).apply()

    var videos: Boolean
        get() = prefs.getBoolean("videos", true)
        set(v) = prefs.edit().putBoolean("videos", v).apply()

    /** Keys of the chosen folders ([Folder.key]); null until chosen, which means every folder. */
    var folders: Set<String>?
        get() = prefs.getStringSet("folders", null)?.toSet()
        set(v) = prefs.edit().putStringSet("folders", v).apply()

    /** What the backup takes from the library; without a folder choice, every folder now on the phone. */
    val selection: Selection
        get() = Selection(photos, videos, folders ?: Library(context).folders().mapTo(HashSet()) { it.key })

    /** Whether the user was already told that files do not fit in the cloud. */
    var toldNoSpace: Boolean
        get() = prefs.getBoolean("told_no_space", false)
        set(v) = prefs.edit().putBoolean("told_no_space", v).apply()

    /** The account the local records belong to. */
    val account: String?
        get() = prefs.getString("account", null)

    /** Records a newly signed-in account; what was told for the last one no longer holds. */
    fun startFor(who: String) {
        prefs.edit().putString("account", who).remove("told_no_space").apply()
    }
}
