/*
 * Fetches space info from api, turning any thrown failure into null.
 */
package az.uda.cloud

suspend fun loadSpace(api: Api): Space? =
    runCatching { api.space() }.getOrNull()
