// STAND-IN (device part): the device's credential service, which Robolectric lacks (on SDK 35
// `getCredential` never answers): a shadow of android.credentials.CredentialManager.
package az.uda.cloud.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Answers with a Google ID token credential for [account], or with a cancellation when [account] is
 * null, or with the error of type [failure] when one is set. The token is a JWT-shaped string whose
 * payload names the account and, as its audience, the server client id that the app's request
 * carries; the cloud stand-in reads both.
 */
@Implements(CredentialManager::class, minSdk = 34)
class CredentialService {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = account
        val failed = failure
        val audience = GetSignInWithGoogleOption.createFrom(request.credentialOptions.single().credentialRetrievalData).serverClientId
        executor.execute {
            if (failed != null) {
                callback.onError(GetCredentialException(failed, "failed"))
            } else if (email == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "dismissed"))
            } else {
                val google = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token(email, audience)).build()
                callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
            }
        }
    }

    companion object {
        /** The Google account that the prompt picks; null (until a step or a test names one) dismisses the prompt. */
        @JvmStatic @Volatile var account: String? = null
        /** An error type the prompt fails with instead (e.g. GetCredentialException.TYPE_NO_CREDENTIAL); null for none. */
        @JvmStatic @Volatile var failure: String? = null

        @JvmStatic
        @Implementation
        fun isServiceEnabled(context: Context): Boolean = true

        private fun token(email: String, audience: String): String {
            val b64 = Base64.getUrlEncoder().withoutPadding()
            val head = b64.encodeToString("""{"alg":"none"}""".toByteArray())
            val body = b64.encodeToString(JSONObject().put("email", email).put("sub", email).put("aud", audience).toString().toByteArray())
            return "$head.$body."
        }
    }
}
