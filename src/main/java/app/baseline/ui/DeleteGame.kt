/*
 * Deletes a game through the repository, then runs the callback on success or writes the error
 * message into the given state.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState
import app.baseline.data.GamesRepository
import app.baseline.util.ApiResult

suspend fun deleteGame(
    repo: GamesRepository,
    gameId: String,
    onDeleted: () -> Unit,
    error: MutableState<String?>
) {
    when (val r = repo.delete(gameId)) {
        is ApiResult.Success -> onDeleted()
        is ApiResult.Error -> error.value = r.message
    }
}
