// Stands in for the backend API server the app talks to (every endpoint of app.baseline.data.ApiService),
// and for the outside services it asks (the AI game lookup and BGG, answered from data/catalogue.json).
// Data is kept in memory by StubStore. Start: main(args), port from args[0] or 8080, and the latest
// version code it reports from args[1] (default: the app's own, so no update is offered).
package app.baseline.stubs

import app.baseline.BuildConfig
import app.baseline.data.dto.AcquireResponse
import app.baseline.data.dto.ActiveSessionDto
import app.baseline.data.dto.AiGameDto
import app.baseline.data.dto.AiLookupRequest
import app.baseline.data.dto.AiLookupResponse
import app.baseline.data.dto.AppVersionDto
import app.baseline.data.dto.BggGameDto
import app.baseline.data.dto.BggGameResponse
import app.baseline.data.dto.BggSearchResponse
import app.baseline.data.dto.BggSearchResultDto
import app.baseline.data.dto.ChatHistoryResponse
import app.baseline.data.dto.ChatRequest
import app.baseline.data.dto.ChatResponse
import app.baseline.data.dto.CreatePlayRequest
import app.baseline.data.dto.CredsRequest
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.FaqResponse
import app.baseline.data.dto.FaqsResponse
import app.baseline.data.dto.FinishRequest
import app.baseline.data.dto.FinishResponse
import app.baseline.data.dto.GameResponse
import app.baseline.data.dto.GamesResponse
import app.baseline.data.dto.LinkResponse
import app.baseline.data.dto.LogoutRequest
import app.baseline.data.dto.PlayResponse
import app.baseline.data.dto.PriceResponse
import app.baseline.data.dto.RefreshRequest
import app.baseline.data.dto.ReorderRequest
import app.baseline.data.dto.RulesDocResponse
import app.baseline.data.dto.RulesDocsResponse
import app.baseline.data.dto.SessionPatchRequest
import app.baseline.data.dto.SessionResponse
import app.baseline.data.dto.SessionStartRequest
import app.baseline.data.dto.WidgetsRequest
import app.baseline.data.dto.WishlistItemResponse
import app.baseline.data.dto.WishlistItemsResponse

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A raw (non-JSON) response body. */
private class Raw(val bytes: ByteArray, val type: String)

private val OK = Raw("{}".toByteArray(), "application/json")

class StubServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val catalogue: List<BggGameDto> = moshi.adapter<List<BggGameDto>>(Types.newParameterizedType(List::class.java, BggGameDto::class.java))
        .fromJson(StubServer::class.java.getResource("/catalogue.json")!!.readText())!!
    private var store = StubStore()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** The version code app/version reports; the app offers an update when it is above its own. */
    var latestVersionCode: Int = BuildConfig.VERSION_CODE

    init {
        server.createContext("/") { handle(it) }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun reset() {
        store = StubStore()
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            200 to route(ex, ex.requestBody.readBytes())
        } catch (e: Exception) {
            val f = e as? Fail ?: if (e is JsonDataException || e is IOException) Fail(400, "Bad request: ${e.message}") else Fail(500, e.toString())
            f.code to ErrorEnvelope(f.message!!)
        }
        val raw = body as? Raw ?: Raw(moshi.adapter(body.javaClass).serializeNulls().toJson(body).toByteArray(), "application/json")
        ex.responseHeaders.set("Content-Type", raw.type)
        ex.sendResponseHeaders(code, if (raw.bytes.isEmpty()) -1 else raw.bytes.size.toLong())
        ex.responseBody.use { it.write(raw.bytes) }
    }

    private inline fun <reified T> body(b: ByteArray): T = moshi.adapter(T::class.java).fromJson(String(b)) ?: fail(400, "Body missing")

    /** The bytes and filename of multipart part [name]. */
    private fun part(ex: HttpExchange, b: ByteArray, name: String): Pair<String?, ByteArray> {
        val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=").substringBefore(';').trim('"')
        for (chunk in String(b, Charsets.ISO_8859_1).split(boundary).drop(1)) {
            val head = chunk.substringBefore("\r\n\r\n")
            if (Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) != name) continue
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            return filename?.let { String(it.toByteArray(Charsets.ISO_8859_1)) } to
                chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        fail(400, "Missing part \"$name\"")
    }

    private fun find(name: String?) = name?.trim()?.ifEmpty { null }?.let { n -> catalogue.filter { it.name.contains(n, ignoreCase = true) } }
        ?: fail(400, "Name is required")

    /** A small zip standing in for the published APK. */
    private fun apk() = ByteArrayOutputStream().also { o ->
        ZipOutputStream(o).use { it.putNextEntry(ZipEntry("version.txt")); it.write("$latestVersionCode".toByteArray()) }
    }.toByteArray()

    private fun route(ex: HttpExchange, b: ByteArray): Any {
        val m = ex.requestMethod
        val p = ex.requestURI.path.trim('/').split('/')
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        fun on(route: String) = route.split(' ', '/').let { r -> r.size == p.size + 1 && r[0] == m && r.drop(1).zip(p).all { (a, s) -> a == "*" || a == s } }
        val d = store
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (bearer != null && bearer !in d.access) fail(401, "Sign-in expired")
        val id = p.getOrElse(2) { "" }
        val sub = p.getOrElse(4) { "" }
        return when {
            on("GET api/app/version") -> AppVersionDto(latestVersionCode, "${baseUrl}downloads/app.apk")
            on("GET downloads/app.apk") -> Raw(apk(), "application/vnd.android.package-archive")
            on("POST api/auth/register") -> body<CredsRequest>(b).let { d.signIn(it.email, it.password, register = true) }
            on("POST api/auth/login") -> body<CredsRequest>(b).let { d.signIn(it.email, it.password, register = false) }
            on("POST api/auth/refresh") -> d.refresh(body<RefreshRequest>(b).refreshToken)
            on("POST api/auth/logout") -> OK.also { d.refreshTokens.remove(body<LogoutRequest>(b).refreshToken) }
            on("GET api/auth/me") -> d.me(bearer)
            on("GET api/bgg/search") -> BggSearchResponse(find(q["q"]).map { BggSearchResultDto(it.bggId, it.name, it.yearPublished) })
            on("GET api/bgg/game/*") -> BggGameResponse(catalogue.find { it.bggId.toString() == p[3] } ?: fail(404, "No such game"))
            on("POST api/ai/game-lookup") -> AiLookupResponse(find(body<AiLookupRequest>(b).name)
                .map { AiGameDto(it.name, it.yearPublished, it.minPlayers, it.maxPlayers, it.minPlaytime, it.maxPlaytime, it.genre) })
            // Games.
            on("GET api/games") -> GamesResponse(d.shelf())
            on("POST api/games") -> GameResponse(d.out(d.saveGame(body(b))))
            on("GET api/games/suggest") -> d.suggest(q["players"]?.toIntOrNull(), q["maxMinutes"]?.toIntOrNull(), q["genre"]?.ifBlank { null })
            on("PUT api/games/reorder") -> OK.also {
                body<ReorderRequest>(b).orderedIds.forEachIndexed { i, g -> d.games[g]?.let { d.games[g] = it.copy(sortIndex = i) } }
            }
            on("GET api/games/*") -> GameResponse(d.out(d.game(id)))
            on("PATCH api/games/*") -> GameResponse(d.out(d.saveGame(body(b), d.game(id))))
            on("DELETE api/games/*") -> OK.also { d.deleteGame(id) }
            on("PUT api/games/*/widgets") -> GameResponse(d.out(d.game(id).copy(widgets = body<WidgetsRequest>(b).widgets).also { d.games[id] = it }))
            on("POST api/games/*/photo") -> GameResponse(d.out(d.game(id).also { d.photos[id] = part(ex, b, "photo").second }))
            on("GET api/games/*/photo") -> Raw(d.photos[id] ?: fail(404, "No photo"), "image/jpeg")
            on("DELETE api/games/*/photo") -> GameResponse(d.out(d.game(id).also { d.photos.remove(id) }))
            // Rulebooks, FAQs and the rules chat.
            on("GET api/games/*/rules") -> RulesDocsResponse(d.docsOf(id))
            on("POST api/games/*/rules") -> part(ex, b, "pdf").let { (name, bytes) -> RulesDocResponse(d.addDoc(id, name, bytes)) }
            on("GET api/games/*/rules/*/file") -> Raw(d.doc(id, sub).bytes, "application/pdf")
            on("DELETE api/games/*/rules/*") -> OK.also { d.doc(id, sub).let { d.docs.getValue(id).remove(it) } }
            on("GET api/games/*/faqs") -> FaqsResponse(d.faqsOf(id))
            on("POST api/games/*/faqs") -> FaqResponse(d.saveFaq(id, body(b), null))
            on("PATCH api/games/*/faqs/*") -> FaqResponse(d.saveFaq(id, body(b), sub))
            on("DELETE api/games/*/faqs/*") -> OK.also { if (d.faqs[id]?.removeAll { it.id == sub } != true) fail(404, "FAQ not found") }
            on("POST api/games/*/chat") -> ChatResponse(d.chat(id, body<ChatRequest>(b).question))
            on("GET api/games/*/chat") -> ChatHistoryResponse(d.chatOf(id))
            // Plays and sessions.
            on("POST api/games/*/plays") -> PlayResponse(d.savePlay(id, body(b), null))
            on("GET api/games/*/plays") -> d.playsOf(id)
            on("PATCH api/games/*/plays/*") -> PlayResponse(d.savePlay(id, body(b), sub))
            on("DELETE api/games/*/plays/*") -> OK.also { d.deletePlay(id, sub) }
            on("POST api/games/*/session") -> body<SessionStartRequest>(b).let { r ->
                d.game(id).let { g -> r.widgets?.let { d.games[id] = g.copy(widgets = it) } }
                SessionResponse(ActiveSessionDto(r.players, "{}", now()).also { d.sessions[id] = it })
            }
            on("GET api/games/*/session") -> SessionResponse(d.game(id).let { d.sessions[id] })
            on("PATCH api/games/*/session") -> body<SessionPatchRequest>(b).let { r ->
                SessionResponse(d.session(id).let { it.copy(players = r.players ?: it.players, state = r.state ?: it.state) }.also { d.sessions[id] = it })
            }
            on("POST api/games/*/session/finish") -> body<FinishRequest>(b).let { r ->
                d.session(id)
                FinishResponse(d.savePlay(id, CreatePlayRequest(null, r.notes, r.players, r.stats), null).id).also { d.sessions.remove(id) }
            }
            on("DELETE api/games/*/session") -> OK.also { d.game(id); d.sessions.remove(id) }
            // Wishlist.
            on("GET api/wishlist") -> WishlistItemsResponse(d.wishlist.values.sortedBy { it.sortIndex }.map { d.out(it) })
            on("POST api/wishlist") -> WishlistItemResponse(d.out(d.saveItem(body(b), null)))
            on("GET api/wishlist/*") -> WishlistItemResponse(d.out(d.item(id)))
            on("PATCH api/wishlist/*") -> WishlistItemResponse(d.out(d.saveItem(body(b), d.item(id))))
            on("DELETE api/wishlist/*") -> OK.also { d.item(id); d.wishlist.remove(id) }
            on("POST api/wishlist/*/acquire") -> AcquireResponse(d.acquire(id))
            on("POST api/wishlist/*/prices") -> PriceResponse(d.addPrice(id, body(b)))
            on("DELETE api/wishlist/*/prices/*") -> OK.also { d.dropPrice(id, sub) }
            on("POST api/wishlist/*/links") -> LinkResponse(d.addLink(id, body(b)))
            on("DELETE api/wishlist/*/links/*") -> OK.also { d.dropLink(id, sub) }
            else -> fail(404, "No such endpoint: $m /${p.joinToString("/")}")
        }
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080).start()
    args.getOrNull(1)?.let { server.latestVersionCode = it.toInt() }
    println("Stand-in server listening on ${server.baseUrl}")
}
