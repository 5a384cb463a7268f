/*
 * Holds one subscription plan read from a JSON object, with prices in AZN, an optional earlier
 * price and a discount end.
 */
package az.uda.cloud

import org.json.JSONObject

data class Plan(
    val id: String,
    val name: String,
    val limitBytes: Long,
    val priceAzn: Double,
    val oldPriceAzn: Double?,
    val discountPercent: Int,
    val discountUntil: String?,
    val features: List<String>,
) {
    companion object {
        /**
         * Required keys throw JSONException when absent; oldPriceAzn and discountUntil become null
         * when missing or JSON null, discountPercent defaults to 0, and a missing features array
         * gives an empty list.
         */
        fun of(o: JSONObject) = Plan(
            id = o.getString("id"),
            name = o.getString("name"),
            limitBytes = o.getLong("limitBytes"),
            priceAzn = o.getDouble("priceAzn"),
            oldPriceAzn = if (o.isNull("oldPriceAzn")) null else o.getDouble("oldPriceAzn"),
            discountPercent = o.optInt("discountPercent"),
            discountUntil = if (o.isNull("discountUntil")) null else o.optString("discountUntil"),
            features = o.optJSONArray("features")?.let { a -> List(a.length()) { a.getString(it) } }
                ?: emptyList(),
        )
    }
}
