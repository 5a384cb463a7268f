package az.uda.cloud

import android.content.Context
import android.content.SharedPreferences

/** The id of a pending payment order, kept in shared preferences across restarts. */
internal class PendingPayment(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("payment", Context.MODE_PRIVATE)

    /**
     * Setting null removes the key; apply() writes in the background.
     */
    var orderId: String?
        get() = prefs.getString("order", null)
        set(v) = prefs.edit().putString("order", v).apply()
}
