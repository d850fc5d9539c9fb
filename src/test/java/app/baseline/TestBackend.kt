package app.baseline

import app.baseline.stubs.StubServer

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
}
