/*
 * Tests Azul's play log and its live session screen. plays() and state() read the server through
 * the repositories. state() parses the session's stored state string with the app's own adapter,
 * so it fails when no session is running. seedPlays logs two plays straight through the
 * repository, and startSession fills in two players, turns on the named widgets and starts the
 * game. The tests cover the list's summary and editing a play, deleting a play, and an edit the
 * server refuses. They also check that session state survives leaving and returning, and that
 * ending a session without recording logs nothing while finishing one logs a play.
 */
package app.baseline.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.CreatePlayRequest
import app.baseline.data.dto.PlayerInput
import app.baseline.data.dto.SessionState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayJobsTest : AzulJobs() {
    /**
     * server runs the given repository call with Azul's id and unwraps a Success.
     */
    private fun plays() = server { plays(it) }.plays

    private fun state() = ServiceLocator.sessionStateAdapter.fromJson(server { session(it) }!!.state)!!

    /** Two plays Ann won: 10 to 7 on 1 May, 5 to 9 on 2 May. */
    private fun seedPlays() = runBlocking {
        // Each pair is a timestamp and the Ann and Bob scores; Ann is marked winner in both plays.
        listOf("2024-05-01T20:00:00Z" to listOf(10, 7), "2024-05-02T20:00:00Z" to listOf(5, 9)).forEach { (at, s) ->
            games.logPlay(azulId, CreatePlayRequest(at, players = listOf(PlayerInput("Ann", s[0], true), PlayerInput("Bob", s[1]))))
        }
    }

    /**
     * widgets are the labels of toggles clicked before starting, such as "Timer" or "Dice".
     */
    private fun startSession(vararg widgets: String) {
        waitFor("Who's playing?")
        type("Player 1", "Ann")
        type("Player 2", "Bob")
        widgets.forEach { click(it) }
        click("Start the game")
        waitFor("Playing Azul")
    }

    @Test fun playsListShowsThePlaysAndSummary_andAnEditUpdatesThePlay() {
        seedPlays()
        openAzul("Play log")
        waitFor("2 plays")
        // Ann won both seeded plays and Bob neither, so the summary reads 2/2 and 0/2.
        listOf("Last played 2 May 2024", "2/2", "0/2", "10 pts", "7 pts", "5 pts").forEach { rule.onNodeWithText(it).assertExists() }
        click("9 pts")
        waitFor("Edit play \u00b7 2 May 2024")
        // In the edit form the only node whose whole text is "9" is Bob's score field.
        rule.onNodeWithText("9").performTextReplacement("12")
        // The second Winner toggle is Bob's, so after saving both players are marked winners of
        // the 2 May play.
        rule.onAllNodesWithContentDescription("Winner")[1].performClick()
        type("Notes", "Rematch")
        click("Save changes")
        waitGone("Save changes")
        // Bob now has one win in two plays, so 1/2 replaces 0/2.
        listOf("12 pts", "2 plays", "Rematch", "2/2", "1/2").forEach { waitFor(it) }
        rule.onNodeWithText("9 pts").assertDoesNotExist()
        // Sorting by playedAt puts 1 May first; only the 2 May play's Bob score changed, from 9 to
        // 12.
        assertEquals(listOf(listOf(10, 7), listOf(5, 12)), plays().sortedBy { it.playedAt }.map { p -> p.players.map { it.score } })
    }

    @Test fun deletingAPlayDropsItsCardAndItsCount_anEditTheServerRefusesShowsWhy() {
        seedPlays()
        openAzul("Play log")
        waitFor("2 plays")
        // The first card is the 2 May play, so its 9 pts disappears and the 1 May play is left.
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        waitGone("9 pts")
        waitFor("1 play")
        rule.onNodeWithText("10 pts").assertExists()
        assertEquals(listOf(10, 7), plays().single().players.map { it.score })

        click("10 pts")
        waitFor("Edit play")
        // Deletes the play on the server while its edit form is open, so the save below is
        // refused.
        runBlocking { games.deletePlay(azulId, plays().single().id) }
        click("Save changes")
        waitFor("Play not found")
        // After the refusal the button is enabled again, so the save can be retried.
        rule.onNodeWithText("Save changes").assertIsEnabled()
    }

    @Test fun aSessionsTimerTurnsScoresAndDiceAreKeptWhenLeftAndResumed() {
        openAzul("Start playing")
        startSession("Timer", "Turns", "Scores", "Dice")
        click("Start")
        // Pausing right after starting keeps the timer paused, which is why "Start" shows again
        // after resuming.
        click("Pause")
        waitFor("Ann's turn")
        click("Next player")
        waitFor("Bob's turn")
        click("Next player")
        waitFor("Round 2")
        // The first Increase is Ann's and the second Decrease is Bob's, giving 2 and -1.
        repeat(2) { rule.onAllNodesWithContentDescription("Increase")[0].performClick() }
        rule.onAllNodesWithContentDescription("Decrease")[1].performClick()
        click("D20")
        click("3")
        click("Roll 3 \u00d7 D20")
        waitFor("Total")
        // The session is saved asynchronously, so this polls until the server holds the three
        // dice.
        until { state().lastDice.size == 3 }
        val saved = state()
        // The timer fields and the dice values vary per run, so they are zeroed before the rest is
        // compared exactly.
        assertEquals(SessionState(mapOf("Ann" to 2, "Bob" to -1), round = 2, diceSides = 20, diceCount = 3), saved.copy(timerBaseMs = 0, timerStartedAt = 0, lastDice = emptyList()))
        // Each of the three rolls must be a face of a D20.
        assertTrue(saved.lastDice.all { it in 1..20 })

        clickDesc("Back")
        click("Start playing")
        waitFor("Playing Azul")
        waitFor("Ann's turn")
        // After resuming, round, Bob's score, the dice total, the paused timer and the dice choice
        // all come back from the server.
        listOf("Round 2", "-1", "Total ${saved.lastDice.sum()}", "Start", "Roll 3 \u00d7 D20").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun endingWithoutRecordingLogsNothing_finishingLogsAPlayShownInThePlays() {
        openAzul("Start playing")
        startSession()
        click("End without recording")
        // Ending without recording deletes the session on the server, and no play is logged.
        until { server { session(it) } == null }
        assertEquals(0, plays().size)

        click("Start playing")
        startSession("Scores")
        // One Increase gives Ann 1 point, which shows later as "1 pts".
        rule.onAllNodesWithContentDescription("Increase")[0].performClick()
        click("We're done - record the result")
        waitFor("Who won?")
        rule.onAllNodesWithContentDescription("Winner")[0].performClick()
        type("Notes (optional)", "Close game")
        // Removing the session on the server before saving makes the save fail with "No session is
        // running".
        runBlocking { games.deleteSession(azulId) }
        click("Save play")
        waitFor("No session is running")
        // A new server-side session lets the second save succeed.
        runBlocking { games.startSession(azulId, listOf("Ann", "Bob"), emptyList()) }
        click("Save play")
        waitFor("1 play")
        listOf("Close game", "1 pts", "1/1", "0/1").forEach { rule.onNodeWithText(it).assertExists() }
        // Saving the play also ends the session.
        assertNull(server { session(it) })
        assertEquals(listOf("Ann" to true, "Bob" to false), plays().single().players.map { it.name to it.isWinner })
    }
}
