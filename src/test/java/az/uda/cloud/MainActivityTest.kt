/*
 * Launches MainActivity on a freshly reset app that has no sign-in, and checks that a node
 * containing the sign-in label appears.
 */
package az.uda.cloud

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startsOnTheSignInScreen() {
        fresh()
        ActivityScenario.launch(MainActivity::class.java).use {
            // waitForIdle lets the first composition finish before the tree is read.
            rule.waitForIdle()
            assertTrue(rule.onAllNodesWithText("Войти", substring = true).fetchSemanticsNodes().isNotEmpty())
        }
    }
}
