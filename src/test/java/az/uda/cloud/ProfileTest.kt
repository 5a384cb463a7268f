package az.uda.cloud

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import az.uda.cloud.stubs.CloudStub
import az.uda.cloud.stubs.Host
import az.uda.cloud.stubs.PhoneLibrary
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }
    private fun click(text: String) = rule.onAllNodes(hasClickAction() and hasText(text, substring = true))[0]
        .also { runCatching { it.performScrollTo() } }.performClick()
    private fun type(label: String, text: String) = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
        .also { runCatching { it.performScrollTo() } }.performTextReplacement(text)

    private fun start(vararg tabs: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { tabs.forEach { t -> waitFor(t); click(t) } }

    @Test
    fun profilePhotoAndName() {
        val app = fresh()
        val api = signedIn(app)
        PhoneLibrary.add(File("steps/profile/face.png"))
        start("Профиль").use { s ->
            waitFor("+994501234567")
            click("Выбрать фото")
            s.onActivity { Host.answer(it, true) }
            waitFor("Фото сохранено")
            val jpeg = api.avatar()!!
            val avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            assertEquals(avatar.width, avatar.height)
            click("Удалить фото")
            waitFor("Выбрать фото")
            assertFalse(api.profile().hasAvatar)
            type("Имя", "Иван")
            type("Фамилия", "Петров")
            click("Сохранить")
            waitFor("Имя сохранено")
            assertTrue(shown("ИП"))
            assertEquals("Иван", api.profile().firstName)
        }
    }
}
