/*
 * Reads a picked file's bytes on the IO dispatcher, uploads them as a rules document for one game,
 * then calls reload on success or shows the error message, and finally clears the busy flag.
 */
package app.baseline.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.baseline.data.GamesRepository
import app.baseline.data.dto.RulesDocDto
import app.baseline.util.ApiResult
import app.baseline.util.queryDisplayName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPickedRules(
    context: Context,
    uri: Uri,
    repo: GamesRepository,
    gameId: String,
    error: MutableState<String>,
    docs: MutableState<List<RulesDocDto>>,
    busy: MutableState<Boolean>,
) {
    val bytes = withContext(Dispatchers.IO) {
        // openInputStream can return null, which the next check turns into an error; use closes
        // the stream even if reading throws.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }
    if (bytes == null) {
        error.value = "Couldn't read that file."
        busy.value = false
        return
    }
    val name = queryDisplayName(context, uri, "rules.pdf")
    when (val r = repo.uploadRules(gameId, name, bytes)) {
        is ApiResult.Success -> reload(repo, gameId, docs, error)
        is ApiResult.Error -> error.value = r.message
    }
    // Runs after either upload result, so the flag drops only once the reload or error message is
    // done.
    busy.value = false
}
