/*
 * Hosts the app's single activity: sign-in until api.signedIn holds, then a bottom bar over the
 * Gallery, Place and Profile tabs. An intent with the "move" extra sets Live.moveAsked, at
 * creation or later through onNewIntent, and a LaunchedEffect in App turns that flag into the
 * Place tab's FREE_PHONE page. App keeps tab, page and a reselected counter as remembered state.
 * The counter goes up on a repeat tap of the Gallery tab and after the permission dialog returns,
 * and it is handed to GalleryScreen. The signed-in flag is read again from api on resume, on each
 * tab tap and after sign-out, so a session dropped elsewhere leads back to sign-in.
 */
package az.uda.cloud

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

/** The start: sign-in until the session is there, then the three tabs. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before setContent, so a move notice that started the activity is already in
        // Live.moveAsked when App first composes.
        moveAsked(intent)
        val api = Api.get(this)
        setContent { MaterialTheme { App(api) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later notice that reaches the running activity comes in here, and the same check
        // raises the flag so the Place tab switches.
        moveAsked(intent)
    }

    // The move notice opens the app with "move": the phone page runs its check.
    private fun moveAsked(intent: Intent?) {
        // Only a true extra sets the flag. A missing extra or a null intent leaves Live.moveAsked
        // as it was, so nothing here resets it.
        if (intent?.getBooleanExtra("move", false) == true) Live.moveAsked.value = true
    }
}

@Composable
private fun App(api: Api) {
    // Seeded from api and read again on resume, after sign-in, after sign-out and on each tab tap.
    var signedIn by remember { mutableStateOf(api.signedIn) }
    // A session that the server no longer accepts is gone from the store: back to sign-in.
    LifecycleResumeEffect(Unit) {
        signedIn = api.signedIn
        // There is nothing to undo on pause; the check runs only on resume.
        onPauseOrDispose { }
    }
    if (!signedIn) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { SignInScreen(api) { signedIn = api.signedIn } }
        // Returning early keeps the tab state below out of composition while signed out, so it
        // starts afresh after the next sign-in.
        return
    }
    val context = LocalContext.current
    // Remembered with the signed-in part, so switching tabs keeps the gallery's state.
    val gallery = remember { GalleryState(context, api, MediaDb.get(context)) }
    var tab by remember { mutableStateOf(Tab.GALLERY) }
    var page by remember { mutableStateOf(Page.MAIN) }
    // A counter, not a flag, so each bump is a new value GalleryScreen can react to. For example,
    // it goes 0 → 1 on a repeat Gallery tap and 1 → 2 when the permission dialog closes.
    var reselected by remember { mutableIntStateOf(0) }
    // One scroll state is shared by every Place page; Page scrolls it back to 0 whenever the page
    // changes.
    val scroll = rememberScrollState()
    val access = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The grant result is ignored; whatever was allowed, the gallery is nudged to look again.
        reselected++
    }
    val moveAsked by Live.moveAsked.collectAsState()
    // Keyed on the flag, so it fires when the flag turns true. The flag is not reset here, so a
    // second notice while it is still true does not rerun this effect.
    LaunchedEffect(moveAsked) {
        if (moveAsked) {
            tab = Tab.PLACE
            page = Page.FREE_PHONE
        }
    }
    // Shared by Place settings and the profile. It rereads the session and stops scheduled runs
    // only when the session is really gone.
    val signOut = { signedIn = api.signedIn; if (!signedIn) Schedule.stop(context) }
    Scaffold(bottomBar = {
        NavigationBar {
            Tab.entries.forEach {
                // A tap on the current Gallery tab bumps reselected, and a tap on Place while on
                // Place returns to its MAIN page; every tap rereads signedIn.
                NavigationBarItem(
                    selected = tab == it,
                    onClick = {
                        if (tab == it && it == Tab.GALLERY) reselected++
                        if (it == Tab.PLACE && tab == Tab.PLACE) page = Page.MAIN
                        tab = it
                        signedIn = api.signedIn
                    },
                    icon = { Icon(icon(it), null) },
                    label = { Text(label(it)) },
                )
            }
        }
    }) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                // Gallery asks for media access, plus notifications from Android 13, through the
                // launcher above.
                Tab.GALLERY -> GalleryScreen(api, gallery, reselected) { access.launch(permissions()) }
                Tab.PLACE -> Page(api, scroll, page, { page = it }, { page = Page.MAIN }, signOut)
                // Settings lives under Place, so the profile's settings link switches tab and page
                // together.
                Tab.PROFILE -> ProfileScreen(api, onSettings = {
                    tab = Tab.PLACE
                    page = Page.SETTINGS
                }, onSignOut = signOut)
            }
        }
    }
}

private fun label(tab: Tab) = when (tab) {
    Tab.GALLERY -> "Галерея"
    Tab.PLACE -> "Место"
    Tab.PROFILE -> "Профиль"
}

private fun icon(tab: Tab) = when (tab) {
    Tab.GALLERY -> Icons.Filled.PhotoLibrary
    Tab.PLACE -> Icons.Filled.Cloud
    Tab.PROFILE -> Icons.Filled.Person
}

/** Photos and videos for the gallery and the backup, and the notices that tell how it goes. */
private fun permissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Access.permissions + Manifest.permission.POST_NOTIFICATIONS
    else Access.permissions
