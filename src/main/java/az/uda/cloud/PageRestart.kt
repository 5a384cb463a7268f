/*
 * Function object over a Composer and an Int that captures the API, scroll state, page, three
 * callbacks and a changed value, then passes them with both of its arguments to restartPage.
 */
package az.uda.cloud

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer

class PageRestart(
    private val api: Api,
    private val scrollState: ScrollState,
    private val page: Page,
    private val onOpen: (Page) -> Unit,
    private val onBack: () -> Unit,
    private val onSignedOut: () -> Unit,
    private val changed: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        restartPage(api, scrollState, page, onOpen, onBack, onSignedOut, changed, composer, flags)
    }
}
