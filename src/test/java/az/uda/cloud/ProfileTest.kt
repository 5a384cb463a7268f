/*
 * Works the profile and account screens through MainActivity against the cloud stub: avatar and
 * name, plans with the payment check, share links, phone and password changes, signing out and
 * deleting the account. Screens are reached with start, which waits for each label in turn and
 * clicks it. Results are checked both on screen and through the Api the test signed in with.
 */
package az.uda.cloud

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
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
    // A button whose whole label is the text comes first, as in the start's `click`.
    private fun button(text: String) = (if (rule.onAllNodes(hasClickAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty())
        rule.onAllNodes(hasClickAction() and hasText(text)) else rule.onAllNodes(hasClickAction() and hasText(text, substring = true)))[0]
    private fun click(text: String) = button(text).also { runCatching { it.performScrollTo() } }.performClick()
    /**
     * Finds the first editable field whose text includes the label and replaces its whole content,
     * so typing into the same field twice leaves only the second text.
     */
    private fun type(label: String, text: String) = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
        .also { runCatching { it.performScrollTo() } }.performTextReplacement(text)
    // The payment check waits 3 s between requests on the compose clock.
    private fun poll(text: String) {
        // Each step advances the compose clock by one 3 s wait and sleeps briefly so the request
        // can come back. After 200 steps it falls back to a plain 10 s wait.
        repeat(200) { if (shown(text)) return; rule.mainClock.advanceTimeBy(3_000); Thread.sleep(30) }
        waitFor(text)
    }

    private fun start(vararg steps: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { steps.forEach { t -> waitFor(t); click(t) } }

    @Test
    fun profilePhotoAndName() {
        val app = fresh()
        val api = signedIn(app)
        // The photo is picked from the phone library, to which this project file is added.
        PhoneLibrary.add(File("steps/profile/face.png"))
        start("Профиль").use { s ->
            waitFor("+994501234567")
            click("Выбрать фото")
            s.onActivity { Host.answer(it, true) }
            waitFor("Фото сохранено")
            val jpeg = api.avatar()!!
            val avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            // The stored avatar decodes with equal width and height.
            assertEquals(avatar.width, avatar.height)
            click("Удалить фото")
            waitFor("Выбрать фото")
            assertFalse(api.profile().hasAvatar)
            type("Имя", "Иван")
            // The trailing space is dropped on save, and the initials of the two names appear.
            type("Фамилия", "Петров ")
            click("Сохранить")
            waitFor("Имя сохранено")
            assertTrue(shown("ИП"))
            assertEquals("Петров", api.profile().lastName)
        }
    }

    @Test
    fun plansBuyAndPaymentCheck() {
        val app = fresh()
        val api = signedIn(app)
        start("Профиль").use { s ->
            waitFor("Бесплатный тариф")
            assertFalse(shown("Проверяю оплату"))
            // The free plan shows 0 MB used; sizes on this screen use a comma as the decimal sign.
            assertTrue(shown("Занято 0 МБ из 5,4 ГБ"))
            click("Другие тарифы")
            waitFor("Плюс")
            assertTrue(shown("3,99 ₼") && shown("Скидка 25 %") && shown("• Отправка на компьютер"))
            click("3 мес.")
            // Buying opens the payment page, whose address ends with the order id that
            // PendingPayment stored.
            click("Купить на 3 мес. за 8,97 ₼")
            var page: Intent? = null
            rule.waitUntil(10_000) { page = shadowOf(app).nextStartedActivity; page != null }
            val order = PendingPayment(app).orderId!!
            assertEquals(Intent.ACTION_VIEW, page!!.action)
            assertTrue(page!!.dataString!!.endsWith("/pay/$order"))
            click("Назад")
            // Back returns to the app, and the payment check starts.
            waitFor("Проверяю оплату…")
            // Unpaid: the check gives up after its attempts and keeps the order for the next resume.
            poll("Банк ещё не подтвердил оплату")
            assertEquals(order, PendingPayment(app).orderId)
            CloudStub.markPaid(order)
            // Stopping and resuming the activity starts the check again for the kept order.
            s.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            poll("Оплата прошла: тариф «Плюс»")
            waitFor("Тариф «Плюс» до")
            assertNull(PendingPayment(app).orderId)
            // The paid plan raises the limit to 100 GiB (100 shl 30 bytes).
            assertEquals(100L shl 30, api.space().limit)
        }
    }

    @Test
    fun paymentCheckWithoutAnswerKeepsTheOrder() {
        val app = fresh()
        signedIn(app)
        // For an order the stub does not know, the check ends with a connection error and the
        // order stays saved.
        PendingPayment(app).orderId = "ord-gone"
        start("Профиль").use {
            waitFor("Проверяю оплату…")
            poll("Нет связи с сервером")
            assertEquals("ord-gone", PendingPayment(app).orderId)
        }
    }

    @Test
    fun linksListShareAndClose() {
        val app = fresh()
        val api = signedIn(app)
        api.share(CloudStub.addFile("a.png", byteArrayOf(1), "image/png"), 7)
        api.share(CloudStub.addFile("b.png", byteArrayOf(2), "image/png"), null)
        start("Профиль", "Ссылки").use {
            // The seven-day link shows a date, and the open one shows no term and no opens.
            waitFor("a.png")
            assertTrue(shown("До ") && shown("Без срока · Ещё не открывали"))
            // The first share button belongs to the first link, so the chooser's text must be that
            // link's URL.
            click("Поделиться")
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(api.shares()[0].url, sent.getStringExtra(Intent.EXTRA_TEXT))
            // Closing the link also removes it on the server, leaving only b.png.
            click("Закрыть")
            rule.waitUntil(10_000) { !shown("a.png") }
            assertEquals(listOf("b.png"), api.shares().map { it.name })
        }
    }

    @Test
    fun changePhoneAndPassword() {
        val app = fresh()
        val api = signedIn(app)
        start("Профиль", "Сменить номер").use {
            type("Текущий пароль", "secret-pass-1")
            type("Новый номер", "12345")
            // Five digits are not a full number, so the button stays off. A local number with
            // spaces is shown in international form before it is saved.
            button("Изменить").assertIsNotEnabled()
            type("Новый номер", "050 765 43 21")
            waitFor("Номер будет таким: +994507654321")
            click("Изменить")
            waitFor("Номер телефона изменён")
            assertEquals("+994507654321", api.profile().phone)

            click("Сменить пароль")
            type("Текущий пароль", "wrong-pass")
            type("Новый пароль", "short-pas")
            type("Повторите", "short-pas")
            // A 9-character password keeps the button off. A longer one that does not match the
            // repeat shows the mismatch message.
            button("Изменить").assertIsNotEnabled()
            type("Новый пароль", "new-pass-123")
            waitFor("Пароли не совпадают.")
            button("Изменить").assertIsNotEnabled()
            type("Повторите", "new-pass-123")
            click("Изменить")
            // The wrong current password fails on the server. After it is corrected the change
            // goes through, and the login at the end would throw if it had not.
            waitFor("Неверный логин или пароль.")
            type("Текущий пароль", "secret-pass-1")
            click("Изменить")
            waitFor("Пароль изменён")
            api.login("+994507654321", "new-pass-123", "test")
        }
    }

    @Test
    fun accountContactsPrivacyAndSignOuts() {
        val app = fresh()
        val api = signedIn(app)
        // Signing out from the profile returns to the sign-in screen. Signing the api in again
        // lets the next launch open the main screens.
        start("Профиль", "Выйти").use { waitFor("Забыл пароль") }
        api.login("+994501234567", "secret-pass-1", "test")
        start("Место", "Настройки").use {
            waitFor("Телефоны:")
            assertTrue(shown("+994501234567"))
            click("Политика конфиденциальности")
            // The privacy policy opens as a view intent for its page.
            assertEquals("https://cloud.example/privacy", shadowOf(app).nextStartedActivity.dataString)
        }
        start("Место", "Настройки", "Выйти на всех устройствах", "Выйти везде").use {
            waitFor("Забыл пароль")
            // Signing out on all devices also leaves this Api signed out.
            assertFalse(api.signedIn)
        }
    }

    @Test
    fun accountDeleteWithPassword() {
        val app = fresh()
        signedIn(app)
        start("Место", "Настройки", "Удалить аккаунт").use {
            type("Пароль", "wrong-pass")
            click("Удалить")
            waitFor("Неверный пароль.")
            type("Пароль", "secret-pass-1")
            click("Удалить")
            waitFor("Забыл пароль")
        }
        // After deletion the old credentials are refused with status 401.
        assertEquals(401, runCatching { Api.get(app).login("+994501234567", "secret-pass-1", "t") }
            .exceptionOrNull().let { (it as ApiException).status })
    }
}
