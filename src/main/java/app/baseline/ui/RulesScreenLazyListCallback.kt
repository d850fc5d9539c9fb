package app.baseline.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.baseline.data.GamesRepository
import app.baseline.data.dto.RuleDto
import kotlinx.coroutines.CoroutineScope

/**
 * [LazyListScope] content lambda.
 * Forwards to [buildRulesContent] with all captured arguments.
 */
internal class RulesScreenLazyListCallback(
    private val rules: SnapshotStateList<RuleDto>,
    private val loading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repository: GamesRepository,
    private val gameId: String,
    private val count: MutableIntState,
    private val error: MutableState<String?>,
) : (LazyListScope) -> Unit {
    /**
     * listScope is used only for this call and is handed to buildRulesContent rather than kept as
     * a field.
     */
    override fun invoke(listScope: LazyListScope) {
        // Named arguments keep the several state holders, and rules against count, from landing in
        // the wrong parameter slot.
        buildRulesContent(
            rules = rules,
            loading = loading,
            scope = scope,
            repository = repository,
            gameId = gameId,
            count = count,
            error = error,
            listScope = listScope,
        )
    }
}
