/*
 * Fetches the handshake from the API, returning null instead of throwing when the call fails.
 */
package az.uda.cloud

suspend fun fetchHandshake(api: Api): Handshake? = runCatching { api.handshake() }.getOrNull()
