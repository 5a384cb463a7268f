package az.uda.cloud

import java.util.UUID
import org.json.JSONObject

/**
 * Trades the stored refresh token for a new pair. The operation id is saved before the request, so
 * a retry after a lost answer sends the same id and the server can hand back the same rotation.
 * A refused token (401) ends the session.
 */
class Refresher(
    private val store: SessionStore,
    private val exchange: (token: String, operationId: String) -> JSONObject,
) {
    @Synchronized
    fun run(): JSONObject {
        val token = store.token ?: throw ApiException(401, "no_session")
        val id = store.operationId ?: UUID.randomUUID().toString().also { store.saveOperationId(it) }
        val answer = try {
            exchange(token, id)
        } catch (e: ApiException) {
            if (e.status == 401) store.clear()
            throw e
        }
        store.rotated(answer.getString("refreshToken"))
        return answer
    }
}
