package app.baseline.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.baseline.data.GamesRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Callback that receives a picked [Uri].
 * Forwards the URI to [onUriPicked] with all captured dependencies.
 */
internal class RulesScreenUriCallback(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val progress: MutableState<String>,
    private val context: Context,
    private val repository: GamesRepository,
    private val gameId: String,
    private val error: MutableState<String>,
) : (Uri?) -> Unit {
    /**
     * The Uri is nullable and is passed on as is, so deciding what a null Uri means is left to
     * onUriPicked.
     */
    override fun invoke(uri: Uri?) {
        // Named arguments keep the two MutableState<String> holders, progress and error, from
        // being swapped.
        onUriPicked(
            scope = scope,
            loading = loading,
            progress = progress,
            context = context,
            repository = repository,
            gameId = gameId,
            error = error,
            uri = uri,
        )
    }
}
