package az.uda.cloud

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer

class PageRestart(
    private val api: Api,
    private val scrollState: ScrollState,
    private val page: Page,
    private val action: Function1<*, *>,
    private val firstAction: Function0<*>,
    private val secondAction: Function0<*>,
    private val changed: Int,
) : (Composer, Int) -> Any? {

    /**
     * Restart callback that calls restartPage again with the captured arguments plus the composer
     * and flags passed in.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return restartPage(api, scrollState, page, action, firstAction, secondAction, changed, composer, flags)
    }
}
