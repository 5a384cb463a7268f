package az.uda.cloud

import org.json.JSONArray
import org.json.JSONObject

/** Компьютер аккаунта, принимающий файлы по Wi-Fi: как его зовут и где его искать в сети. */
data class Receiver(
    val id: String,
    val name: String,
    /** Адреса в локальной сети вида «host:port», которые компьютер сообщил облаку. */
    val addresses: List<String>,
) {
    /** The same shape as [of] reads, for the saved list in [TransferStore]. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("addresses", JSONArray(addresses))

    companion object {
        /** Missing id or name throws JSONException; missing addresses give an empty list. */
        fun of(o: JSONObject) = Receiver(
            id = o.getString("id"),
            name = o.getString("name"),
            addresses = o.optJSONArray("addresses")?.let { a -> List(a.length()) { a.getString(it) } }
                ?: emptyList(),
        )
    }
}
