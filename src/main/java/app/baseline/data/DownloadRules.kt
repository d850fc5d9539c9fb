package app.baseline.data

/**
 * Downloads a stored rules doc's bytes from the API ([ApiService.rulesFile]), closing the
 * response body afterwards.
 */
suspend fun downloadRulesBytes(api: ApiService, gameId: String, docId: String): ByteArray =
    api.rulesFile(gameId, docId).use { it.bytes() }
