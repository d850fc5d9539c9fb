package app.baseline.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.baseline.MainActivity
import app.baseline.TestBackend
import app.baseline.data.GamesRepository
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.GameUpsertRequest
import app.baseline.util.ApiResult
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity on an emptied stand-in holding one game, Azul, and the steps the job tests drive it by. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
abstract class AzulJobs {
    @get:Rule(order = -2) val drain = TestBackend.drainMainLooper

    // On a StandardTestDispatcher the app's coroutines resume on the main thread, as the clock advances.
    @get:Rule
    val rule = TestBackend.fresh().let {
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        runBlocking { ServiceLocator.gamesRepository.create(GameUpsertRequest("Azul")) }
        createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    }
    val games get() = ServiceLocator.gamesRepository
    val azulId by lazy { ok(runBlocking { games.list() }).single().id }

    fun <T> ok(result: ApiResult<T>) = (result as ApiResult.Success).data

    /** What the server holds for Azul, read through the app's repository. */
    fun <T> server(call: suspend GamesRepository.(String) -> ApiResult<T>) = ok(runBlocking { games.call(azulId) })

    fun until(done: () -> Boolean) = rule.waitUntil(10_000) { rule.mainClock.advanceTimeByFrame(); done() }

    private fun count(m: SemanticsMatcher) = rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().size

    fun waitFor(text: String) = until { count(hasText(text, substring = true)) > 0 }

    fun waitGone(text: String) = until { count(hasText(text, substring = true)) == 0 }

    /** Taps the node [m] names once screen transitions have left only one. */
    private fun tap(m: SemanticsMatcher) = until { count(m) == 1 }.also { rule.onNode(m, useUnmergedTree = true).performClick() }

    fun click(text: String) = tap(hasText(text))

    fun clickDesc(description: String) = tap(hasContentDescription(description))

    fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    fun type(label: String, text: String) = field(label).performTextInput(text)

    /** Opens Azul from the shelf, then [entry] on its detail screen. */
    fun openAzul(entry: String) {
        waitFor("Azul")
        rule.onAllNodesWithText("Azul")[0].performClick()
        click(entry)
    }
}
