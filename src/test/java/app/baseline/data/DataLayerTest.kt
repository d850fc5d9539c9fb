/*
 * Runs the app's repositories and update check, wired by ServiceLocator.init, against a fresh
 * TestBackend server under Robolectric. The token test signs in and then plants a rejected access
 * token. It expects one call, and then four concurrent calls, to refresh and rotate both tokens
 * and still succeed. A refresh token the server rejects should end in an error with both tokens
 * cleared. The other tests check that a server error's message reaches the caller, and that an
 * update is offered only when the server's version code is higher. Tapping that offer must start
 * an install intent for a readable file-provider URI.
 */
package app.baseline.data

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.baseline.BuildConfig
import app.baseline.MainActivity
import app.baseline.TestBackend
import app.baseline.update.UpdateChecker
import app.baseline.util.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The data layer as ServiceLocator wires it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * A lower order puts this rule outside the Compose rule, so it is applied before it and
     * finished after it.
     */
    @get:Rule(order = -2) val drain = TestBackend.drainMainLooper
    @get:Rule val rule = createEmptyComposeRule()
    private val server = TestBackend.fresh()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use reads the store ServiceLocator holds after
     * setUp's init.
     */
    private val tokens get() = ServiceLocator.tokenStore

    @Before fun setUp() = ServiceLocator.init(app)

    /**
     * Signing out and matching the server's latest version code to the build's keeps this test's
     * sign-in and update offer out of the next test.
     */
    @After fun tearDown() {
        tokens.clear()
        server.latestVersionCode = BuildConfig.VERSION_CODE
    }

    @Test fun signedInCallsCarryTheTokenAndA401IsRefreshedOnceOrSignsOut() = runBlocking {
        val auth = ServiceLocator.authRepository
        auth.register("ann@example.com", "secret1")
        // Drops any tokens register left, so the login below is what sets them.
        tokens.clear()
        assertTrue(auth.login("ann@example.com", "secret1") is ApiResult.Success)
        assertEquals("ann@example.com", (auth.me() as ApiResult.Success).data.email)

        val refresh = tokens.refreshToken!!
        // Keeps the valid refresh token but replaces the access token, so me() must get past a 401
        // by refreshing and retrying.
        tokens.save("stale", refresh)
        assertTrue(auth.me() is ApiResult.Success)
        assertNotEquals("stale", tokens.accessToken)
        // The refresh token changes too, so a refresh rotates both tokens.
        assertNotEquals(refresh, tokens.refreshToken)

        tokens.save("stale", tokens.refreshToken!!)
        // Four calls on the IO pool all start with the same stale token, and all must succeed, so
        // the refresh has to cope with several 401s arriving together.
        assertTrue((1..4).map { async(Dispatchers.IO) { auth.me() } }.awaitAll().all { it is ApiResult.Success })
        assertNotEquals("stale", tokens.accessToken)

        // A refresh token the server does not accept: the call fails and the repository signs out,
        // leaving both tokens null.
        tokens.save("stale", "revoked")
        assertTrue(auth.me() is ApiResult.Error)
        assertNull(tokens.accessToken)
        assertNull(tokens.refreshToken)
    }

    @Test fun aServerErrorReachesTheCallerAsItsMessage() = runBlocking {
        // The server has no game with this id, and its own error text must reach the caller
        // unchanged as the Error's message.
        assertEquals("Game not found", (ServiceLocator.gamesRepository.get("nope") as ApiResult.Error).message)
    }

    @Test fun anUpdateIsOfferedOnlyForAHigherVersionAndUpdateInstallsTheApk() {
        // With the server at the build's own version code, check returns null and no update is
        // offered.
        assertNull(runBlocking { UpdateChecker.check() })
        server.latestVersionCode = BuildConfig.VERSION_CODE + 1
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Update available").fetchSemanticsNodes().isNotEmpty() }
            // Clears the activities started so far, so the peek below sees only what the Update
            // tap starts.
            shadowOf(app).clearNextStartedActivities()
            rule.onNodeWithText("Update").performClick()
            // waitForIdle inside the condition lets pending main-thread work run between checks
            // while the APK is fetched.
            rule.waitUntil(10_000) { rule.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertEquals("content://app.baseline.fileprovider/updates/update.apk", intent.data.toString())
            // The read grant is what lets the installer that receives the intent open the
            // provider's URI.
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // Reading the URI back through the app's own resolver proves the downloaded file
            // exists and is not empty.
            assertTrue(app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }.isNotEmpty())
        }
    }
}
