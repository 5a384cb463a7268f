/*
 * Runs MainActivity under Robolectric and drives its Compose screens through the semantics tree,
 * while CloudStub serves the account calls and CredentialService plays the Google credential
 * provider. Each test starts from fresh() and then sets up whatever CloudStub or CredentialService
 * state it needs. The test types and clicks through one flow and waits for the text that proves
 * the outcome. After the activity closes, it checks what was saved through Choices, Host.work or
 * the Api object. Both stubs are process-wide objects, so a test that stops the server or scripts
 * the credential provider puts them back in a finally block.
 */
package az.uda.cloud

import android.credentials.GetCredentialException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import az.uda.cloud.stubs.CloudStub
import az.uda.cloud.stubs.CredentialService
import az.uda.cloud.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * An empty compose rule launches no activity itself: each test launches MainActivity through
     * app(), and the rule only finds nodes and waits.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Finds the one editable node whose text contains the label, scrolls it into view and replaces
     * its whole content. onNode fails if no node or more than one node matches, so a label must be
     * unique on the screen.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextReplacement(text)

    private fun click(text: String) {
        // Waits up to 10 s until a clickable, enabled node with exactly this text exists. Buttons
        // can be present but disabled while a request runs, and a click on them would be lost.
        rule.waitUntil(10_000) { rule.onAllNodes(hasClickAction() and hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo fails for nodes outside a scrollable container, so its failure is
        // swallowed and the click goes ahead.
        rule.onNode(hasClickAction() and hasText(text)).also { runCatching { it.performScrollTo() } }.performClick()
    }

    /**
     * Counts nodes whose text contains the given text. count returns 0, rather than failing, when
     * none is shown.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /**
     * waitUntil throws after 10 s if the text never shows, so shows serves as an assertion.
     */
    private fun shows(text: String) = rule.waitUntil(10_000) { count(text) > 0 }

    /**
     * use closes the scenario after the block, so the assertions that follow app { } see what the
     * activity left saved.
     */
    private fun app(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    @Test
    fun signsInByPhoneAfterTheServerRefusesAWrongPassword() {
        val app = fresh()
        CloudStub.addUser(null, "+994501234567", "secret-pass-1")
        app {
            // The local form "050 ..." is previewed in E.164 before any request is sent.
            type("Почта или номер", "050 123 45 67")
            shows("Номер будет таким: +994501234567")
            type("Пароль", "wrong-pass-1")
            click("Войти")
            // The server refuses the wrong password with auth_invalid_credentials, which the
            // screen reads as "wrong login or password". The retry then succeeds from the same
            // screen.
            shows("Неверный логин или пароль.")
            type("Пароль", "secret-pass-1")
            click("Войти")
            shows("Галерея")
        }
        // The signed-in account is stored normalised, and sign-in leaves work queued in Host.
        assertEquals("+994501234567", Choices(app).account)
        assertTrue(Host.work(app).isNotEmpty())
    }

    @Test
    fun registersByPhoneWithTheInviteTheHandshakeAsksFor() {
        val app = fresh()
        // With an invite required, registration fails with invite_invalid unless the code matches
        // the stub's "UDA-INVITE".
        CloudStub.inviteRequired = true
        app {
            click("Новый аккаунт")
            click("По номеру телефона")
            type("Номер телефона", "+994 50 765 43 21")
            type("Пароль", "secret-pass-1")
            type("Код приглашения", "UDA-INVITE")
            click("Зарегистрироваться")
            shows("Галерея")
        }
        // The number typed with spaces is stored in E.164.
        assertEquals("+994507654321", Choices(app).account)
    }

    @Test
    fun closedRegistrationAndAnUnreachableServerShowTheirTexts() {
        fresh()
        CloudStub.registrationOpen = false
        app {
            click("Новый аккаунт")
            // With registration closed, the "new account" step already shows the closed text, so
            // no form is offered.
            shows("Регистрация пока закрыта.")
        }
        // Nothing listens at the cloud's address: every request fails to connect.
        CloudStub.stop()
        // The finally block restarts the server, which rebinds the same port. The base address the
        // app already knows then answers again for later tests.
        try {
            app {
                click("Новый аккаунт")
                shows("Нет связи с сервером, не удалось проверить регистрацию.")
            }
        } finally {
            CloudStub.start()
        }
    }

    @Test
    fun registersByEmailWithACodeAskedForTwice() {
        val app = fresh()
        app {
            click("Новый аккаунт")
            type("Почта", " Ann@Example.com ")
            click("Получить код на почту")
            // The confirmation names the trimmed, lowercased address, which is also the key the
            // stub files the code under.
            shows("Мы отправили код на ann@example.com.")
            click("Отправить код ещё раз")
            // A second request within the stub's code interval (30 s unless changed) answers
            // "sent": false, which the screen shows as "no code yet".
            shows("Кода пока нет.")
            // With the interval at 0, the next request issues a new code. lastCode then returns
            // that newest one.
            CloudStub.codeIntervalMs = 0
            click("Отправить код ещё раз")
            shows("Новый код отправлен.")
            type("Код из письма", CloudStub.lastCode("ann@example.com")!!)
            type("Пароль", "secret-pass-1")
            click("Зарегистрироваться")
            shows("Галерея")
        }
        assertEquals("ann@example.com", Choices(app).account)
    }

    @Test
    fun resetsAForgottenPasswordThenSignsInWithTheNewOne() {
        fresh()
        CloudStub.addUser("ann@example.com", null, "old-pass-123")
        app {
            click("Забыл пароль")
            type("Почта", "ann@example.com")
            click("Получить код на почту")
            // The field for the mailed code appears only after the code request succeeds.
            shows("Код из письма")
            type("Код из письма", CloudStub.lastCode("ann@example.com")!!)
            type("Новый пароль", "new-pass-123")
            click("Сохранить новый пароль")
            // After the reset the app goes back to sign-in with a notice. The same screen then
            // accepts the new password.
            shows("Пароль изменён. Войдите с новым паролем.")
            type("Пароль", "new-pass-123")
            click("Войти")
            shows("Галерея")
        }
    }

    @Test
    fun googleSignInFailsWithTheScreensTextCancelsQuietlyThenSignsIn() {
        val app = fresh()
        try {
            app {
                // A no-credential failure from the provider must show the screen's own Google
                // failure text.
                CredentialService.failure = GetCredentialException.TYPE_NO_CREDENTIAL
                click("Войти через Google")
                shows("Вход через Google не получился на этом телефоне.")
                CredentialService.failure = null
                // With no failure and no account, the attempt ends quietly. The test waits for the
                // Google button to be enabled again and then checks that neither the failure text
                // nor the gallery appeared.
                CredentialService.account = null
                click("Войти через Google")
                rule.waitUntil(10_000) { rule.onAllNodes(hasText("Войти через Google") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
                assertEquals(0, count("Вход через Google не получился") + count("Галерея"))
                CredentialService.account = "Bea@Example.com"
                click("Войти через Google")
                shows("Галерея")
            }
        } finally {
            CredentialService.failure = null
            CredentialService.account = null
        }
        // The Google account's mixed-case email is stored lowercased.
        assertEquals("bea@example.com", Choices(app).account)
    }

    @Test
    fun theMediaCacheIsDroppedOnlyForAnotherAccountAndWorkFollowsAutoUpload() {
        val app = fresh()
        signedIn(app)
        val db = MediaDb.get(app)
        startFor(app, "+994501234567")
        // A row is put straight into the media cache, so whether a later start dropped the cache
        // shows in leftPhoneCount.
        db.writableDatabase.execSQL("insert into left_phone (sha) values ('abc')")
        // Starting again for the same account keeps the row and leaves work queued.
        startFor(app, "+994501234567")
        assertEquals(1, db.leftPhoneCount())
        assertTrue(Host.work(app).isNotEmpty())
        // With automatic upload off, starting for a different account must both empty the cache
        // and leave no work.
        Choices(app).auto = false
        startFor(app, "ann@example.com")
        assertEquals(0, db.leftPhoneCount())
        assertTrue(Host.work(app).isEmpty())
    }

    @Test
    fun aCallRefreshesOnceAndARefusedSessionReturnsToSignIn() {
        val app = fresh()
        CloudStub.addUser("ann@example.com", null, "secret-pass-1")
        // The test signs in through Api directly, without the screen, so the activity later opens
        // already signed in.
        val api = Api.get(app).also { it.login("ann@example.com", "secret-pass-1", "test") }
        CloudStub.expireAccessTokens()
        // Every access token was just made stale. space() must succeed anyway, by one refresh, and
        // leave the Api signed in.
        api.space()
        assertTrue(api.signedIn)
        app {
            shows("Галерея")
            // Another phone resets the password: every session of the account ends.
            api.requestEmailCode("ann@example.com", "reset")
            api.resetPassword("ann@example.com", CloudStub.lastCode("ann@example.com")!!, "new-pass-123")
            // Opening "Место" makes an authenticated call. The stub has ended every session on the
            // reset, so the refresh is refused and Api signs out.
            click("Место")
            rule.waitUntil(10_000) { !api.signedIn }
            click("Галерея")
            // Going back to the gallery then shows the sign-in field instead.
            shows("Почта или номер")
        }
        assertFalse(api.signedIn)
    }
}
