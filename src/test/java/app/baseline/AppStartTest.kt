package app.baseline

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.GameUpsertRequest
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = -2) val drain = TestBackend.drainMainLooper

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launcherIntentOpensShelfWithServerGames() {
        TestBackend.fresh()
        val context = ApplicationProvider.getApplicationContext<Context>()
        ServiceLocator.init(context)
        runBlocking { ServiceLocator.gamesRepository.create(GameUpsertRequest(name = "Azul")) }

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Azul").fetchSemanticsNodes().isNotEmpty() }
            listOf("Shelf", "Wishlist", "Play").forEach { rule.onNodeWithText(it).assertExists() }
        }
    }
}
