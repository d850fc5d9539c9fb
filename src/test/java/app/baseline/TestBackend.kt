package app.baseline

import android.os.Looper
import app.baseline.stubs.StubServer
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server (stubs/) once per test JVM on a free port of this machine and points
 * the app at it through the api.base.url property, which ServiceLocator reads on first use.
 */
object TestBackend {
    val server: StubServer by lazy {
        StubServer(port = 0).start().also { System.setProperty("api.base.url", it.baseUrl) }
    }

    /** The server with its data emptied; call it before the app starts (e.g. in the rule's initializer). */
    fun fresh(): StubServer = server.also { it.reset() }

    /**
     * Runs what the main looper still holds once the compose rule is done, before Robolectric empties it.
     * A coroutine the test dispatcher finishes after the activity closed (a text cursor's blink) writes
     * snapshot state, and Compose posts the apply of that write to the main looper just once; were the post
     * dropped, Compose would never apply a change again in this JVM and the next test would never get idle.
     * Use it outside the compose rule: `@get:Rule(order = -2) val drain = TestBackend.drainMainLooper`.
     */
    val drainMainLooper = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }
}
