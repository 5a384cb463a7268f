package az.uda.cloud

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Warnings about the cloud space, each shown once until the situation changes. */
object Alerts {
    /** The space counts as almost full from this share of the limit. */
    private const val ALMOST_FULL = 0.9
    /** A plan counts as ending this many days before its end. */
    private const val PLAN_DAYS = 3L

    fun check(context: Context, space: Space) {
        val prefs = context.getSharedPreferences("alerts", Context.MODE_PRIVATE)
        val limit = space.limit
        val full = limit != null && limit > 0 && space.used >= limit * ALMOST_FULL
        // Told once; the flag clears when the space is no longer almost full.
        if (full && !prefs.getBoolean("almost_full", false)) Notices.spaceAlmostFull(context, space)
        prefs.edit().putBoolean("almost_full", full).apply()

        val until = Gallery.time(space.planUntil)
        val now = System.currentTimeMillis()
        val ending = space.plan != null && until != null && until > now &&
            until - now <= PLAN_DAYS * 24 * 3600 * 1000
        // Told once per plan end: a renewed plan has another end and is told again.
        if (ending && prefs.getString("plan_told", null) != space.planUntil) {
            val day = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))
                .format(Instant.ofEpochMilli(until!!).atZone(ZoneId.systemDefault()))
            Notices.planEnding(context, space.plan!!, day)
            prefs.edit().putString("plan_told", space.planUntil).apply()
        }
    }
}
