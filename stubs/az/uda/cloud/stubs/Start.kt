// STAND-IN (host part): the start as a person runs it here, and what the system does around the app.
package az.uda.cloud.stubs

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Log
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import az.uda.cloud.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Starts the cloud and computer stand-ins on loopback, runs MainActivity under Robolectric, performs the steps of a plain text
 * file and prints after each step what the screen shows, the activities the app started, its
 * notifications and the work it enqueued.
 *
 *     mvn -B -q test -Dtest=Start -Dsteps=steps/sign-in.txt
 *
 * Steps, one a line (# starts a comment): `type <label> <text>`, `click <text or picture's name>`,
 * `hold <text or picture's name>` (a long press), `back`, `wait`,
 * `work`, `answer ok|cancel`, `photo <file>`, `cloud <file>`, `publish <versionCode> <apk>`, `shot <name>`, `google <account>|cancel`,
 * `mail <label> <address>` (types the code the cloud last mailed there), `notice <title>` (taps a notice),
 * `limit <bytes>` (the cloud's free space limit), `expire on|off` (uploads the cloud starts are already expired, or not).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun run() {
        val steps = File(System.getProperty("steps") ?: error("name the steps file: -Dsteps=FILE"))
        Host.up(app)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        report("start")
        for (raw in steps.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val (verb, rest) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "type" -> type(rest.substringBefore(' '), rest.substringAfter(' '))
                "mail" -> rest.substringAfter(' ').let { to ->
                    type(rest.substringBefore(' '), CloudStub.lastCode(to) ?: error("no code was mailed to $to"))
                }
                "click" -> {
                    // A button whose whole label is the step's text comes before one that only contains it.
                    val node = listOf(hasClickAction() and hasText(rest), hasClickAction() and hasText(rest, substring = true))
                        .firstOrNull { rule.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }?.let { rule.onAllNodes(it)[0] }
                        ?: rule.onAllNodes(hasText(rest, substring = true) or hasContentDescription(rest), useUnmergedTree = true)[0]
                    scrollTo(node)
                    node.performClick()
                }
                "hold" -> rule.onAllNodes(hasContentDescription(rest) or hasText(rest), useUnmergedTree = true)[0].performTouchInput { longClick() }
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> repeat(10) { settle() }
                "work" -> Host.runWork(app)
                "answer" -> scenario.onActivity { Host.answer(it, rest == "ok") }
                "photo" -> Host.photo(app, File(rest))
                "publish" -> CloudStub.publish(rest.substringBefore(' ').toInt(), File(rest.substringAfter(' ')).readBytes())
                // A file another phone backed up: a picture comes with its preview, as that phone's upload sends one.
                "cloud" -> File(rest).let { f ->
                    val mime = java.net.URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
                    val bytes = f.readBytes()
                    CloudStub.addFile(f.name, bytes, mime, preview = bytes.takeIf { mime.startsWith("image/") })
                }
                // What the system does on a tap: the notice's intent goes to the app on top, and the notice goes.
                "notice" -> {
                    val nm = app.getSystemService(NotificationManager::class.java)
                    val tapped = nm.activeNotifications.first { it.notification.extras.getCharSequence("android.title") == rest }
                    nm.cancel(tapped.tag, tapped.id)
                    scenario.onActivity {
                        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
                            .callActivityOnNewIntent(it, shadowOf(tapped.notification.contentIntent).savedIntent)
                    }
                }
                "limit" -> CloudStub.freeLimitBytes = rest.toLong()
                "expire" -> CloudStub.uploadTtlMs = if (rest == "on") -1 else CloudStub.usualUploadTtlMs
                "google" -> CredentialService.account = rest.takeIf { it != "cancel" }
                "shot" -> scenario.onActivity { shot(it, rest) }
                else -> error("unknown step: $line")
            }
            settle()
            report(line)
        }
        scenario.close()
    }

    private fun type(label: String, text: String) =
        rule.onAllNodes(hasSetTextAction() and hasText(label.replace('_', ' '), substring = true))[0]
            .also { scrollTo(it) }.performTextReplacement(text)

    private fun settle() {
        repeat(8) {
            Thread.sleep(150)
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            // Effects resume through the test dispatcher (on the main thread, as on a phone): run them.
            rule.mainClock.advanceTimeByFrame()
        }
    }

    /**
     * Scrolls the node's nearest scrolling parent until the node shows. (performScrollTo loops for ever
     * here: a scroll it asks for applies only when the test dispatcher runs.)
     */
    private fun scrollTo(node: SemanticsNodeInteraction) = repeat(20) {
        val n = node.fetchSemanticsNode()
        val scroller = generateSequence(n.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return
        val view = scroller.boundsInRoot
        val at = n.positionInRoot
        fun past(start: Float, size: Int, from: Float, to: Float) = when {
            start < from -> start - from
            start + size > to -> minOf(start + size - to, start - from)
            else -> 0f
        }
        val dx = past(at.x, n.size.width, view.left, view.right)
        val dy = past(at.y, n.size.height, view.top, view.bottom)
        if (dx == 0f && dy == 0f) return
        rule.runOnUiThread { scroller.config[SemanticsActions.ScrollBy].action?.invoke(dx, dy) }
        settle()
    }

    private fun shot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(if (name.endsWith(".png")) name else "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${file.absolutePath}")
    }

    private var toast: android.widget.Toast? = null

    private fun report(step: String) {
        println("== $step")
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        runCatching { rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk) }
        println("   screen: " + texts.filter { it.isNotBlank() }.joinToString(" | "))
        val shadowApp = shadowOf(app)
        while (true) {
            val started = shadowApp.nextStartedActivity ?: break
            println("   started: ${started.action ?: started.component?.className} ${started.data ?: ""}")
        }
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { toast = it; println("   toast: ${ShadowToast.getTextOfLatestToast()}") }
        val nm = app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).allNotifications.forEach {
            println("   notice: ${it.extras.getCharSequence("android.title")} — ${it.extras.getCharSequence("android.text")}")
        }
        Host.work(app).forEach { println("   work: ${it.tags.filter { t -> !t.contains('.') }.ifEmpty { it.tags }} ${it.state}") }
    }
}

/** The host's part that the start and the tests share: the stand-ins and what the system would do. */
object Host {
    fun up(app: Context) {
        FakeAndroidKeyStore.install()
        PhoneLibrary.install()
        System.setProperty("uda.api", CloudStub.start().base)
        System.setProperty("uda.updates", CloudStub.start().base + "/updates")
        ComputerStub.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setMinimumLoggingLevel(Log.INFO).setExecutor(SynchronousExecutor()).build()
        )
    }

    fun work(app: Context): List<WorkInfo> = WorkManager.getInstance(app)
        .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).get()

    /** Lets WorkManager run what is enqueued, as the job scheduler would. */
    fun runWork(app: Context) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        for (info in work(app)) {
            if (info.state != WorkInfo.State.ENQUEUED) continue
            // A work that ran (or was replaced) on an earlier call is no longer enqueued.
            runCatching { driver.setAllConstraintsMet(info.id) }
            runCatching { driver.setInitialDelayMet(info.id) }
            if (info.periodicityInfo != null) runCatching { driver.setPeriodDelayMet(info.id) }
        }
        val deadline = System.currentTimeMillis() + 60_000
        while (work(app).any { it.state == WorkInfo.State.RUNNING } && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private var answered: Any? = null

    /** A system sheet's answer: a permission request, or an activity started for a result. */
    fun answer(activity: Activity, yes: Boolean) {
        val shadow = shadowOf(activity)
        shadow.lastRequestedPermission?.takeIf { it !== answered }?.let { ask ->
            answered = ask
            if (yes) shadowOf(activity.application).grantPermissions(*ask.requestedPermissions)
            val results = IntArray(ask.requestedPermissions.size) { if (yes) 0 else -1 }
            activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results)
            return
        }
        // The app may still be on its way to the sheet: give the main thread a moment.
        var asked = shadow.nextStartedActivityForResult
        for (i in 1..50) {
            if (asked != null) break
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            asked = shadow.nextStartedActivityForResult
        }
        asked ?: error("no system sheet is open")
        if (asked.intent.action == "az.uda.cloud.stubs.TRASH_SHEET") PhoneLibrary.answerTrash(yes)
        val picks = listOf(android.provider.MediaStore.ACTION_PICK_IMAGES, android.content.Intent.ACTION_OPEN_DOCUMENT, android.content.Intent.ACTION_GET_CONTENT)
        val data = if (yes && asked.intent.action in picks) picked(activity) else null
        shadow.receiveResult(asked.intent, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    }

    /** What a picker hands back when answered: every file of the phone's library. */
    private fun picked(activity: Activity): android.content.Intent? {
        val base = android.provider.MediaStore.Files.getContentUri("external")
        val uris = activity.contentResolver.query(base, arrayOf(android.provider.MediaStore.MediaColumns._ID), null, null, null)!!
            .use { c -> List(c.count) { c.moveToPosition(it); android.content.ContentUris.withAppendedId(base, c.getLong(0)) } }
        if (uris.isEmpty()) return null
        val clip = android.content.ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
        return android.content.Intent().setData(uris[0]).apply { clipData = clip }
    }

    fun photo(app: Context, file: File) {
        PhoneLibrary.add(file)
        app.contentResolver.notifyChange(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
    }
}
