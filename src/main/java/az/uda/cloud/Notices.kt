/*
 * Builds and posts the app's notifications on two channels: a low-importance one for upload
 * progress and a default one for messages. Every public call goes through channels(), which
 * creates both channels before returning the manager, so no setup call is needed first. Posting is
 * skipped without the notification permission on Android 13 and later, but cancelling is not
 * gated. Each message kind has a fixed id, so a new notice replaces the earlier one with the same
 * id.
 */
package az.uda.cloud

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Уведомления приложения.
 */
object Notices {
    /**
     * Id of the single progress notification; update and clearProgress both use it, so there is at
     * most one progress notice at a time.
     */
    const val PROGRESS_ID = 1
    /**
     * Used as the body text of the done notice.
     */
    const val REMINDER = "У файлов в облаке нет второй копии. С телефона приложение убирает файлы только в его корзину, только после проверки, что они в облаке, и только если вы это включили или нажали."

    /**
     * Channel ids must match between channels() and each builder, or a notice is posted to a
     * channel that was never created.
     */
    private const val PROGRESS = "progress"
    private const val MESSAGES = "messages"
    /**
     * Ids 2 to 5 keep message kinds apart; done, noSpace, needSignIn and needAccess all share
     * MESSAGE_ID and replace one another.
     */
    private const val MESSAGE_ID = 2
    private const val MOVE_ID = 3
    private const val SPACE_ID = 4
    private const val PLAN_ID = 5

    private fun channels(context: Context): NotificationManager {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel keeps its importance and user settings, so running this
        // before every post adds no state here.
        manager.createNotificationChannel(
            NotificationChannel(PROGRESS, "Загрузка", NotificationManager.IMPORTANCE_LOW)
        )
        manager.createNotificationChannel(
            NotificationChannel(MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_DEFAULT)
        )
        return manager
    }

    /**
     * Uses request code 0 and no extras; confirmMove uses code 1 because intents that differ only
     * in extras would resolve to the same PendingIntent.
     */
    private fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context, 0,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE
    )

    // ---------- ход загрузки ----------

    fun progress(context: Context, text: String, done: Long, total: Long): Notification {
        channels(context)
        // Gives an integer percent, e.g. done 250 of total 1000 gives 25; when total is 0 or less
        // it is 0 and the bar below becomes indeterminate.
        val percent = if (total > 0) (done * 100 / total).toInt() else 0
        // Returned without posting; update() posts it, and alert-once keeps later updates from
        // sounding again.
        return NotificationCompat.Builder(context, PROGRESS)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("UDA Cloud")
            .setContentText(text)
            .setProgress(100, percent, total <= 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp(context))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
    }

    /**
     * Below Android 13 notifications need no runtime permission, so posting is always allowed
     * there.
     */
    private fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun update(context: Context, n: Notification) {
        // Without the permission the notice is dropped silently.
        if (allowed(context)) channels(context).notify(PROGRESS_ID, n)
    }

    /**
     * Runs regardless of permission, since cancelling a notice needs none.
     */
    fun clearProgress(context: Context) = channels(context).cancel(PROGRESS_ID)

    /**
     * Shared poster for plain messages: the default id is MESSAGE_ID, BigTextStyle shows the full
     * text on expand, and a tap dismisses it.
     */
    private fun message(context: Context, title: String, text: String, id: Int = MESSAGE_ID) {
        if (!allowed(context)) return
        channels(context).notify(
            id,
            NotificationCompat.Builder(context, MESSAGES)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openApp(context))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()
        )
    }

    // ---------- итоги ----------

    fun done(context: Context, count: Int) =
        message(context, "В облаке и проверено файлов: $count", REMINDER)

    /**
     * Предлагает убрать с телефона файлы, уже проверенные в облаке.
     * Нажатие открывает приложение с флагом "move".
     */
    fun confirmMove(context: Context, count: Int) {
        // FLAG_UPDATE_CURRENT makes the existing PendingIntent for code 1 carry this intent's
        // extras, so a tap opens MainActivity with move set to true.
        val tap = PendingIntent.getActivity(
            context, 1, Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("move", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        if (!allowed(context)) return
        // The fixed MOVE_ID lets a newer count replace the old prompt without alerting again.
        channels(context).notify(
            MOVE_ID,
            NotificationCompat.Builder(context, MESSAGES)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("Убрать с телефона файлов: $count?")
                .setContentText("Они уже в облаке и проверены. Нажмите, чтобы продолжить.")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(tap)
                .setGroup("move")
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()
        )
    }

    /**
     * Cancels only the MOVE_ID notice, leaving other messages in place.
     */
    fun clearMove(context: Context) = channels(context).cancel(MOVE_ID)

    /**
     * A null limit prints as 0 bytes, i.e. "0 МБ"; SPACE_ID lets a newer warning replace an older
     * one.
     */
    fun spaceAlmostFull(context: Context, s: Space) = message(
        context,
        "Место в облаке почти кончилось",
        "Занято ${Money.size(s.used)} из ${Money.size(s.limit ?: 0)}. Когда место кончится, новые фото перестанут загружаться. Освободите место или выберите тариф в профиле.",
        SPACE_ID
    )

    /**
     * plan and until are inserted into the text as given, with no formatting.
     */
    fun planEnding(context: Context, plan: String, until: String) = message(
        context,
        "Тариф заканчивается",
        "Тариф «$plan» действует до $until. Потом место вернётся к бесплатному объёму, файлы не удалятся, но новые не загрузятся, если не поместятся. Продлить можно в профиле.",
        PLAN_ID
    )

    /**
     * Posted under MESSAGE_ID, so it can replace a done notice and can itself be replaced by one.
     */
    fun noSpace(context: Context, count: Int) = message(
        context,
        "Не все файлы загрузились",
        "Не загружено файлов: $count. Они остаются на телефоне и не считаются сохранёнными."
    )

    /**
     * Has the same id and title as needAccess; only the body tells the two stops apart.
     */
    fun needSignIn(context: Context) = message(
        context,
        "Автозагрузка остановлена",
        "Сессия закончилась. Откройте приложение и войдите снова."
    )

    /**
     * Replaces any earlier notice under MESSAGE_ID, including a sign-in notice.
     */
    fun needAccess(context: Context) = message(
        context,
        "Автозагрузка остановлена",
        "Нет доступа ко всем фото и видео. Откройте приложение и дайте доступ."
    )
}
