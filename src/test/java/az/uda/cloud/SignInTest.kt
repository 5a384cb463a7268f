package az.uda.cloud

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun debugSignOut() {
        val app = fresh()
        val api = signedIn(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            rule.onNodeWithText("Профиль").performClick()
            rule.waitForIdle()
            Thread.sleep(1000); rule.waitForIdle()
            val n = rule.onAllNodes(hasClickAction() and hasText("Выйти", substring = true))
            n.fetchSemanticsNodes().forEach { println("DBG node ${it.boundsInRoot} ${it.config}") }
            val r = runCatching { n[0].performScrollTo() }
            println("DBG scroll $r")
            n.fetchSemanticsNodes().forEach { println("DBG node after ${it.boundsInRoot}") }
            n[0].performClick()
            Thread.sleep(1000); rule.waitForIdle()
            println("DBG signedIn ${api.signedIn}")
        }
    }
}
