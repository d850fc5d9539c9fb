/*
 * Checks the shelf screen, adding, editing and removing games, the Play tab's suggestion and the
 * wishlist list. It sets up its own rule instead of extending AzulJobs. The rule seeds Wingspan,
 * Azul and one Azul expansion, resets the saved sort, and only then launches MainActivity on a
 * StandardTestDispatcher. Every helper matches the unmerged semantics tree, and until advances the
 * main clock one frame per check, so the app's coroutines progress while it waits. above compares
 * the top edges of the first nodes showing two texts, which is how on-screen order is checked.
 */
package app.baseline.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.baseline.MainActivity
import app.baseline.TestBackend
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.GameUpsertRequest
import app.baseline.data.dto.WishlistUpsertRequest
import app.baseline.util.ApiResult
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shelf, adding, editing and removing games, the Play tab's suggestion and the wishlist list. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ShelfJobsTest {
    /**
     * A lower order puts this rule outside the Compose rule, so it is applied before it and
     * finished after it.
     */
    @get:Rule(order = -2) val drain = TestBackend.drainMainLooper

    // Wingspan, then Azul with one expansion, on the shelf before the app starts; the sort at its default.
    @get:Rule
    val rule = TestBackend.fresh().let {
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        // Clears the sort a previous test may have saved, so the shelf starts in its default
        // order.
        ServiceLocator.prefsStore.shelfSort = null
        ServiceLocator.prefsStore.shelfSortDescending = false
        runBlocking {
            // Wingspan is created first, which is why it is listed above Azul under the default
            // sort.
            games.create(GameUpsertRequest("Wingspan", minPlayers = 1, maxPlayers = 5))
            val azul = ok(games.create(GameUpsertRequest("Azul", minPlayers = 2, maxPlayers = 4)))
            // The parentId makes this an expansion of Azul, so the shelf counts two games and one
            // expansion.
            games.create(GameUpsertRequest("Azul: Crystal Mosaic", parentId = azul.id))
        }
        createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    }
    /**
     * A getter with no backing field, so the rule initializer above can use it before this line's
     * turn in construction.
     */
    private val games get() = ServiceLocator.gamesRepository

    private fun <T> ok(result: ApiResult<T>) = (result as ApiResult.Success).data
    private fun shelf() = ok(runBlocking { games.list() })

    /**
     * useUnmergedTree finds texts that sit inside merged nodes such as rows and buttons.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    // Coroutines run on the test dispatcher, on this (main) thread, only as the clock advances.
    private fun until(done: () -> Boolean) = rule.waitUntil(10_000) { rule.mainClock.advanceTimeByFrame(); done() }
    private fun waitFor(text: String) = until { shown(text) }
    private fun waitGone(text: String) = until { !shown(text) }
    /**
     * onNodeWithText needs exactly one exact match, so click fails if the text is shown twice.
     */
    private fun click(text: String) = waitFor(text).also { rule.onNodeWithText(text, useUnmergedTree = true).performClick() }
    /**
     * Types into the node carrying the label text, the text field it labels.
     */
    private fun type(label: String, text: String) = waitFor(label).also { rule.onNodeWithText(label).performTextInput(text) }
    /**
     * True when the first node showing a starts higher on screen than the first node showing b.
     */
    private fun above(a: String, b: String) = listOf(a, b).map {
        rule.onAllNodesWithText(it)[0].fetchSemanticsNode().boundsInRoot.top
    }.let { (ta, tb) -> ta < tb }

    @Test fun shelfShowsExpansionsUnderTheirGameSwitchesViewAndKeepsItsSortOverARestart() {
        waitFor("2 games on your shelf · 1 expansion")
        assertTrue(above("Wingspan", "Azul"))
        // Expansions are hidden until "Show expansions" is toggled.
        assertTrue(!shown("Azul: Crystal Mosaic"))
        rule.onNodeWithContentDescription("Show expansions").performClick()
        waitFor("Azul: Crystal Mosaic")
        assertTrue(above("Azul", "Azul: Crystal Mosaic"))

        rule.onNodeWithContentDescription("Show list view").performClick()
        // The list view marks expansion rows with "Expansion · ".
        until { shown("Expansion · ", substring = true) }
        rule.onNodeWithContentDescription("Sort shelf").performClick()
        click("Title")
        waitFor("Title · A – Z")
        // Sorting by title A to Z puts Azul above Wingspan.
        assertTrue(above("Azul", "Wingspan"))

        // Recreating the activity means the Title sort has to come back from the saved preference.
        rule.activityRule.scenario.recreate()
        waitFor("Title · A – Z")
        waitFor("Wingspan")
        assertTrue(above("Azul", "Wingspan"))
    }

    @Test fun addAGameByAiLookupWithOneOrSeveralMatchesAndByHand() {
        click("Add game")
        type("Game name", "hive")
        click("Look up with AI")
        waitFor("Add to shelf")
        // The stand-in answers nothing while its lock is held: a second tap while the add is on its way adds nothing.
        synchronized(TestBackend.server) {
            click("Add to shelf")
            // The button is already disabled while the add is under way, so this second tap does
            // nothing.
            rule.onNodeWithText("Add to shelf").assertIsNotEnabled().performClick()
        }
        // Once the lock is released the single add completes and the app returns to the shelf.
        waitFor("My shelf")

        click("Add game")
        type("Game name", "ticket")
        click("Look up with AI")
        waitFor("Which one?")
        // Several matches show a chooser, and this taps one of them.
        click("Ticket to Ride: Europe")
        click("Add to shelf")
        waitFor("My shelf")

        click("Add game")
        click("Add manually")
        type("Game name", "  ")
        // A name of only spaces keeps Add to shelf disabled.
        rule.onNodeWithText("Add to shelf").assertIsNotEnabled()
        // Replacement rather than input, so the spaces are not kept in front of the name.
        rule.onNodeWithText("Game name").performTextReplacement("Home Brew")
        click("Add to shelf")
        waitFor("My shelf")
        waitFor("Home Brew")
        // drop(2) skips the seeded Wingspan and Azul; the added games follow in the order they
        // were added.
        val added = shelf().drop(2).map { listOf(it.name, it.yearPublished, it.minPlayers, it.maxPlayers) }
        // The looked-up games take their year and player counts from the lookup, while the manual
        // one has none.
        assertEquals(listOf(listOf("Hive", 2001, 2, 2), listOf("Ticket to Ride: Europe", 2005, 2, 5), listOf("Home Brew", null, null, null)), added)
    }

    @Test fun addAnExpansionFromAGamesDetailAndItShowsUnderItOnTheShelf() {
        waitFor("Azul")
        rule.onAllNodesWithText("Azul")[0].performClick()
        waitFor("Azul: Crystal Mosaic")
        click("Add expansion")
        waitFor("Add an expansion")
        // The detail screen's Start playing is gone, so the expansion dialog now fills the screen.
        waitGone("Start playing")
        click("Add manually")
        type("Game name", "Azul: Summer Pavilion")
        click("Add expansion")
        waitFor("Azul: Summer Pavilion")
        waitGone("Add an expansion")
        rule.onNodeWithContentDescription("Back").performClick()
        // The new expansion raises the expansion count without adding a game.
        waitFor("2 games on your shelf · 2 expansions")
        rule.onNodeWithContentDescription("Show expansions").performClick()
        waitFor("Azul: Summer Pavilion")
        assertTrue(above("Azul", "Azul: Summer Pavilion"))
        // shelf()[1] is Azul, and its expansions are listed in the order they were added.
        assertEquals(listOf("Azul: Crystal Mosaic", "Azul: Summer Pavilion"), shelf()[1].expansions.map { it.name })
    }

    @Test fun editAndRemoveAGame() {
        click("Wingspan")
        waitFor("Start playing")
        rule.onNodeWithContentDescription("Edit").performClick()
        rule.onNodeWithText("Name").performTextReplacement("Wingspan Deluxe")
        click("Save")
        waitGone("Edit details")
        waitFor("Wingspan Deluxe")
        // The rename is on the server, where Wingspan is still first.
        assertEquals("Wingspan Deluxe", shelf()[0].name)

        rule.onNodeWithContentDescription("Remove").performClick()
        waitFor("Remove this game?")
        click("Remove")
        waitFor("1 game on your shelf · 1 expansion")
        // Removing Wingspan leaves Azul, whose expansion is still counted.
        assertEquals(listOf("Azul"), shelf().map { it.name })
    }

    @Test fun suggestAGameThatFitsOrSayNothingDoes() {
        click("Play")
        type("Players", "5")
        click("Suggest a game")
        waitFor("How about…")
        // Only Wingspan allows 5 players, since Azul's maximum is 4.
        rule.onNodeWithText("Fits 5 players", substring = true).assertExists()
        assertTrue(shown("Wingspan"))

        rule.onNodeWithText("Players").performTextReplacement("9")
        click("Suggest a game")
        // No seeded game allows 9 players, so nothing is suggested and the previous suggestion is
        // gone.
        waitFor("Nothing on your shelf matches that.")
        assertTrue(!shown("How about…"))
    }

    @Test fun wishlistShowsItsEmptyStateThenItsItems() {
        click("Wishlist")
        waitFor("Nothing on the wishlist yet")
        runBlocking {
            val item = ok(ServiceLocator.wishlistRepository.create(WishlistUpsertRequest("Catan")))
            // 1299 shows as £12.99 below, so addPrice takes the amount in pence.
            ServiceLocator.wishlistRepository.addPrice(item.id, 1299, "Shop")
            ServiceLocator.wishlistRepository.create(WishlistUpsertRequest("Dixit"))
        }
        // Leaving for the shelf and coming back makes the wishlist show the items added on the
        // server meanwhile.
        click("Shelf")
        waitFor("My shelf")
        waitGone("Nothing on the wishlist yet")
        click("Wishlist")
        waitFor("Catan")
        // An item with no price shows "No price yet" in place of its latest price.
        listOf("£12.99", "Dixit", "No price yet").forEach { rule.onNodeWithText(it).assertExists() }
    }
}
