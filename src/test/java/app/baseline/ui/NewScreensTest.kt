package app.baseline.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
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
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The screens App.kt routes to from settings, a game's photo buttons, the plays list and the wishlist. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class NewScreensTest {
    // One game on the shelf before the app starts.
    @get:Rule
    val rule = TestBackend.fresh().let {
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        runBlocking { ServiceLocator.gamesRepository.create(GameUpsertRequest("Azul")) }
        createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    }
    private val games get() = ServiceLocator.gamesRepository
    private val wishlist get() = ServiceLocator.wishlistRepository

    @After fun signOut() = ServiceLocator.tokenStore.clear()

    private fun <T> ok(result: ApiResult<T>) = (result as ApiResult.Success).data

    // The unmerged tree, so a floating button's label counts too.
    private fun shown(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    // Coroutines run on the test dispatcher, on this (main) thread, only as the clock advances.
    private fun until(done: () -> Boolean) = rule.waitUntil(10_000) { rule.mainClock.advanceTimeByFrame(); done() }

    private fun waitFor(text: String) = until { shown(text) }

    private fun waitGone(text: String) = until { !shown(text) }

    private fun click(text: String) = waitFor(text).also { rule.onNodeWithText(text, useUnmergedTree = true).performClick() }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    private fun writeJpeg(out: OutputStream) = out.use {
        Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** Answers the activity the app started for a result (camera or picker) with RESULT_OK. */
    private fun answer(reply: (Intent) -> Intent?) {
        val shadow = shadowOf(rule.activity)
        until { shadow.peekNextStartedActivityForResult() != null }
        val started = shadow.nextStartedActivityForResult.intent
        val data = reply(started)
        rule.runOnUiThread { shadow.receiveResult(started, Activity.RESULT_OK, data) }
    }

    private fun openAzul() {
        waitFor("Azul")
        rule.onAllNodesWithText("Azul")[0].performClick()
    }

    @Test fun signUpSignOutAndSignInWithTheServersMessageOnAWrongPassword() {
        rule.onNodeWithContentDescription("Settings").performClick()
        waitFor("Version 1.0 (12)")
        type("Email", "ann@example.com")
        type("Password", "secret")
        click("Create account")
        waitFor("Signed in as ann@example.com")
        click("Sign out")
        waitFor("Sign in")
        type("Password", "wrong")
        click("Sign in")
        waitFor("Wrong email or password")
        rule.onNodeWithText("Password").performTextReplacement("secret")
        click("Sign in")
        waitFor("Signed in as ann@example.com")
    }

    @Test fun takeAndChooseABoxPhotoFramedToTheBox() {
        val id = ok(runBlocking { games.list() }).single().id
        fun hasPhoto() = ok(runBlocking { games.get(id) }).hasPhoto
        openAzul()
        click("Take photo")
        answer { started ->
            writeJpeg(rule.activity.contentResolver.openOutputStream(started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!)
            null
        }
        waitFor("Use photo")
        click("Use photo")
        until { hasPhoto() }

        waitFor("Remove photo")
        click("Remove photo")
        until { !hasPhoto() }
        click("Choose photo")
        answer {
            val file = File(rule.activity.cacheDir, "picked.jpg").also { writeJpeg(it.outputStream()) }
            Intent().setData(Uri.fromFile(file))
        }
        waitFor("Use photo")
        click("Use photo")
        until { hasPhoto() }
    }

    @Test fun logAPlayWithTwoPlayersAWinnerAndAStat() {
        openAzul()
        waitFor("Play log")
        click("Play log")
        waitFor("No plays logged yet")
        click("Log a play")
        rule.onNodeWithText("Save play").assertIsNotEnabled()
        type("Player 1", "Ann")
        rule.onAllNodesWithText("Score")[0].performTextInput("10")
        rule.onNodeWithContentDescription("Winner 1").performClick()
        type("Player 2", "Bob")
        click("Add stat")
        type("Player", "Ann")
        type("Stat", "Bridges")
        type("Value", "3")
        click("Save play")
        waitFor("Ann \u2014 Bridges: 3")
        rule.onNodeWithText("10 pts").assertExists()
        rule.onNodeWithText("1 play").assertExists()
        rule.onNodeWithText("1/1").assertExists()
        rule.onNodeWithText("0/1").assertExists()
    }

    @Test fun addToTheWishlistBySearchPickAndByHand() {
        click("Wishlist")
        waitFor("Add your first game")
        click("Add your first game")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        type("Game name", "catan")
        click("Search")
        waitFor("1995")
        click("1995")
        waitGone("1995")
        click("Save")
        waitFor("Add game")
        val picked = ok(runBlocking { wishlist.list() }).single()
        assertEquals(listOf("Catan", "family", 13), listOf(picked.name, picked.genre, picked.bggId))

        click("Add game")
        type("Game name", "Home Brew")
        click("Save")
        waitFor("Home Brew")
    }

    @Test fun anItemsPricesLinksEditDeleteAndBuyingIt() {
        runBlocking {
            wishlist.create(WishlistUpsertRequest("Catan", bggId = 13, genre = "family"))
            wishlist.create(WishlistUpsertRequest("Ludo"))
        }
        click("Wishlist")
        waitFor("Ludo")
        click("Ludo")
        waitFor("Add price")
        click("Add price")
        type("Price (£)", "12.99")
        type("Where", "Shop")
        click("Save price")
        waitFor("Latest £12.99")
        rule.onNodeWithContentDescription("Delete price").performClick()
        waitGone("Latest £12.99")

        click("Add link")
        type("Label", "Store")
        type("URL", "https://example.com/ludo")
        click("Save link")
        waitFor("Add link")
        waitFor("https://example.com/ludo")
        rule.onNodeWithContentDescription("Delete link").performClick()
        waitGone("https://example.com/ludo")

        rule.onNodeWithContentDescription("Edit").performClick()
        rule.onNodeWithText("Name").performTextReplacement("Ludo Deluxe")
        click("Save changes")
        waitGone("Save changes")
        rule.onAllNodesWithText("Ludo Deluxe")[0].assertExists()

        rule.onNodeWithContentDescription("Delete").performClick()
        click("Delete")
        waitGone("Ludo Deluxe")
        waitFor("Catan")
        click("Catan")
        waitFor("Bought it")
        click("Bought it")
        waitFor("My shelf")
        waitFor("Catan")
        assertEquals(emptyList<Any>(), ok(runBlocking { wishlist.list() }))
    }
}
