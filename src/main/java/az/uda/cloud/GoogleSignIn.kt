/*
 * Asks the user to pick a Google account through the Credential Manager prompt built from the
 * server's client id, then reads the resulting credential as a Google ID token.
 */
package az.uda.cloud

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

object GoogleSignIn {

    class Cancelled : Exception()

    // Returns the Google ID token and the lowercased account id; throws Cancelled when the
    // user dismisses the prompt.
    suspend fun token(context: Context, clientId: String): Pair<String, String> {
        val option = GetSignInWithGoogleOption.Builder(clientId).build()
        /**
         * Only a cancellation is turned into Cancelled; any other credential failure leaves this
         * method unchanged.
         */
        val cred = try {
            CredentialManager.create(context)
                .getCredential(context, GetCredentialRequest.Builder().addCredentialOption(option).build())
        } catch (_: GetCredentialCancellationException) {
            throw Cancelled()
        }
        /**
         * The credential's data bundle is parsed as a Google ID token credential.
         */
        val google = GoogleIdTokenCredential.createFrom(cred.credential.data)
        return google.idToken to google.id.lowercase()
    }
}
