/*
 * Drives MainActivity, already holding the game Azul through AzulJobs, through the settings
 * account form, the box photo camera, picker and framer, logging a play, and the wishlist. The
 * camera and the picker are answered by answer(). It waits for the intent the app starts for a
 * result, takes it off the shadow's queue and delivers RESULT_OK with the reply data on the UI
 * thread. Each step is checked either by the text on screen or by reading the server through the
 * app's repositories. signOut clears the tokens after every test, so an account created here does
 * not stay signed in for the next one.
 */
package app.baseline.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.WishlistUpsertRequest
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Settings' account, the box photo camera and framer (an unreadable photo shows an error), logging a play, and adding and handling wishlist items. */
class NewScreensJobsTest : AzulJobs() {
    /**
     * A getter, so it always reads the repository ServiceLocator holds after the rule's init.
     */
    private val wishlist get() = ServiceLocator.wishlistRepository

    @After fun signOut() = ServiceLocator.tokenStore.clear()

    /**
     * Writes an 80 by 40 solid red JPEG at quality 90 and closes the stream; both the camera reply
     * and the picked file use it.
     */
    private fun writeJpeg(out: OutputStream) = out.use {
        Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** Answers the camera or picker the app started with RESULT_OK and what [reply] gives for its intent. */
    private fun answer(reply: (Intent) -> Intent?) {
        // The shadow records the activities the app starts for a result, and receiveResult hands a
        // result back to the one that asked.
        val activity = shadowOf(rule.activity)
        // The camera opens from an effect, so the main looper is let run too.
        until { rule.waitForIdle(); activity.peekNextStartedActivityForResult() != null }
        // Reading nextStartedActivityForResult removes the intent from the queue, so a later
        // answer waits for a new launch.
        val started = activity.nextStartedActivityForResult.intent
        val data = reply(started)
        // The result is delivered on the UI thread, where the app's result callback expects to
        // run.
        rule.runOnUiThread { activity.receiveResult(started, Activity.RESULT_OK, data) }
    }

    /** Taps the first of the nodes showing [text] (a wishlist row shows its name twice). */
    private fun clickFirst(text: String) = waitFor(text).also { rule.onAllNodesWithText(text)[0].performClick() }

    @Test fun signUpSignOutAndSignInWhereAWrongPasswordShowsTheServersMessage() {
        clickDesc("Settings")
        // Waits until the settings screen is shown before typing into its fields.
        waitFor("Version 1.0 (12)")
        type("Email", "ann@example.com")
        type("Password", "secret")
        click("Create account")
        waitFor("Signed in as ann@example.com")
        click("Sign out")
        waitFor("Create account")
        // Only the password is typed again, so the email entered before sign-up must still be in
        // its field.
        type("Password", "wrong")
        click("Sign in")
        waitFor("Wrong email or password")
        // Replacement rather than input, so "wrong" is not left in front of the new password.
        field("Password").performTextReplacement("secret")
        click("Sign in")
        waitFor("Signed in as ann@example.com")
    }

    @Test fun aTakenAndAChosenBoxPhotoAreFramedAndUploaded() {
        openAzul("Take photo")
        // Writes the photo into the URI the app passed as EXTRA_OUTPUT and returns no data, as
        // camera apps do when given an output URI.
        answer { writeJpeg(rule.activity.contentResolver.openOutputStream(it.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!); null }
        click("Use photo")
        // The upload runs in the background, so the server is polled until it reports a photo for
        // Azul.
        until { rule.waitForIdle(); server { get(it) }.hasPhoto }

        click("Remove photo")
        waitGone("Remove photo")
        // Once the button is gone, the server must no longer hold a photo.
        assertFalse(server { get(it) }.hasPhoto)
        click("Choose photo")
        // Replies with a file URI under cacheDir that was never written, so the framer cannot read
        // it.
        answer { Intent().setData(Uri.fromFile(File(rule.activity.cacheDir, "missing.jpg"))) }
        waitFor("This photo can't be read.")
        clickDesc("Back")
        click("Choose photo")
        // Writes the JPEG first and then returns its file URI, so this pick is readable.
        answer { Intent().setData(Uri.fromFile(File(rule.activity.cacheDir, "picked.jpg").also { writeJpeg(it.outputStream()) })) }
        click("Use photo")
        until { rule.waitForIdle(); server { get(it) }.hasPhoto }
    }

    @Test fun aPlayLoggedWithTwoPlayersAWinnerAndAStatShowsInTheListAndSummary() {
        openAzul("Play log")
        click("Log a play")
        waitFor("Save play")
        // With no player entered yet, Save play stays disabled.
        rule.onNodeWithText("Save play").assertIsNotEnabled()
        type("Player 1", "Ann")
        // The first Score field belongs to Player 1, so Ann gets 10.
        rule.onAllNodesWithText("Score")[0].performTextInput("10")
        clickDesc("Winner 1")
        type("Player 2", "Bob")
        click("Add stat")
        type("Player", "Ann")
        type("Stat", "Bridges")
        type("Value", "3")
        click("Save play")
        // The stat line shows player, stat and value joined by an em dash and a colon.
        waitFor("Ann \u2014 Bridges: 3")
        // The summary for this single play shows Ann's 10 points, one play, and one entry per
        // player for Ann as winner and Bob as loser.
        listOf("10 pts", "1 play", "1/1", "0/1").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun wishlistItemsAreAddedBySearchPickAndByHand() {
        click("Wishlist")
        click("Add your first game")
        waitFor("Save")
        // An empty form keeps Save disabled.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        type("Game name", "catan")
        click("Search")
        click("1995")
        // Picking the search result that shows the year closes the result list.
        waitGone("1995")
        click("Save")
        click("Add game")
        // single() fails unless exactly one item exists, so the search pick must have saved
        // exactly once.
        val picked = ok(runBlocking { wishlist.list() }).single()
        // Name, genre and bggId come from the search result the server returned, not from the
        // typed "catan".
        assertEquals(listOf("Catan", "family", 13), listOf(picked.name, picked.genre, picked.bggId))
        type("Game name", "Home Brew")
        click("Save")
        waitGone("Game name")
        waitFor("Home Brew")
    }

    /**
     * Seeds Catan, with a bggId and genre, and a bare Ludo before the screen opens.
     */
    @Test fun anItemsPricesAndLinksAreAddedAndDeleted_itIsEditedDeletedOrBought() {
        runBlocking {
            wishlist.create(WishlistUpsertRequest("Catan", bggId = 13, genre = "family"))
            wishlist.create(WishlistUpsertRequest("Ludo"))
        }
        click("Wishlist")
        // clickFirst, because a wishlist row shows its name twice.
        clickFirst("Ludo")
        click("Add price")
        type("Price (£)", "12.99")
        type("Where", "Shop")
        click("Save price")
        waitFor("Latest £12.99")
        clickDesc("Delete price")
        // waitGone matches substrings, so this also waits until "Latest £12.99" is gone.
        waitGone("£12.99")

        click("Add link")
        type("Label", "Store")
        type("URL", "https://example.com/ludo")
        click("Save link")
        // The form has closed once "Add link" shows again.
        waitFor("Add link")
        waitFor("https://example.com/ludo")
        clickDesc("Delete link")
        waitGone("https://example.com/ludo")

        clickDesc("Edit")
        field("Name").performTextReplacement("Ludo Deluxe")
        click("Save changes")
        waitGone("Save changes")
        waitFor("Ludo Deluxe")

        clickDesc("Delete")
        // The first Delete is the icon and the second is the confirm button of the dialog it
        // opens.
        click("Delete")
        // A substring match, so both "Ludo" and "Ludo Deluxe" must be gone.
        waitGone("Ludo")
        clickFirst("Catan")
        click("Bought it")
        // Bought it moves the game to the shelf and shows it there.
        waitFor("My shelf")
        waitFor("Catan")
        // Buying removes Catan from the wishlist, and Ludo was deleted, so the wishlist is empty.
        assertEquals(emptyList<Any>(), ok(runBlocking { wishlist.list() }))
    }
}
