/*
 * Holds one file as the server lists it and builds it from a JSON object; nodeId, name, size and
 * sha256 are required, while the other fields fall back to defaults.
 */
package az.uda.cloud

import org.json.JSONException
import org.json.JSONObject

/** One file in the cloud, as the server lists it. */
data class CloudFile(
    val nodeId: String, val name: String, val size: Long, val sha256: String,
    val versionId: String = "", val mime: String = "",
    val capturedAt: Long? = null, val createdAt: Long? = null,
    val hasPreview: Boolean = false, val folder: String = "",
) {
    companion object {
        /**
         * Throws JSONException when a required key is missing; an explicit JSON null for
         * capturedAt passes null on to Gallery.time, and one for folder yields an empty folder.
         */
        @Throws(JSONException::class)
        fun of(o: JSONObject): CloudFile = CloudFile(
            nodeId = o.getString("nodeId"), name = o.getString("name"),
            size = o.getLong("size"), sha256 = o.getString("sha256"),
            versionId = o.optString("versionId"), mime = o.optString("mime"),
            capturedAt = Gallery.time(if (o.isNull("capturedAt")) null else o.optString("capturedAt")),
            createdAt = Gallery.time(o.optString("createdAt")),
            hasPreview = o.optBoolean("hasPreview"),
            folder = if (o.isNull("folder")) "" else o.optString("folder"),
        )
    }
}
