package az.uda.cloud

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import az.uda.cloud.stubs.CloudStub
import az.uda.cloud.stubs.ComputerStub
import az.uda.cloud.stubs.CredentialService
import az.uda.cloud.stubs.Host
import az.uda.cloud.stubs.PhoneLibrary

/**
 * A clean start for a Robolectric test: the stand-ins up and emptied, the app's singletons dropped,
 * the phone's library empty. Call it first in every test that touches the app.
 */
fun fresh(): Application {
    val app = ApplicationProvider.getApplicationContext<Application>()
    Host.up(app)
    CloudStub.reset()
    ComputerStub.reset()
    PhoneLibrary.dir.listFiles()?.forEach { it.delete() }
    for (type in listOf(Api::class.java, MediaDb::class.java)) {
        type.getDeclaredField("one").apply { isAccessible = true }.set(null, null)
    }
    Live.set(Now.Idle)
    Live.moveAsked.value = false
    CredentialService.account = null
    CredentialService.failure = null
    return app
}

/** An account on the cloud stand-in, signed in through the app's own Api. */
fun signedIn(app: Application, phone: String = "+994501234567", password: String = "secret-pass-1"): Api {
    CloudStub.addUser(null, phone, password)
    return Api.get(app).also { it.login(phone, password, "test") }
}
