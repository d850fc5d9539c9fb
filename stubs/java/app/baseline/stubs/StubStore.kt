// Stands in for the backend's data and rules (games, plays, rulebooks, FAQs, rules chat, sessions,
// wishlist, accounts), kept in memory; StubServer serves it over HTTP.
package app.baseline.stubs

import app.baseline.data.dto.ActiveSessionDto
import app.baseline.data.dto.AuthResponse
import app.baseline.data.dto.ChatTurnDto
import app.baseline.data.dto.CreatePlayRequest
import app.baseline.data.dto.FaqDto
import app.baseline.data.dto.FaqUpsertRequest
import app.baseline.data.dto.GameDto
import app.baseline.data.dto.GameUpsertRequest
import app.baseline.data.dto.LinkRequest
import app.baseline.data.dto.MeResponse
import app.baseline.data.dto.PlayPlayerDto
import app.baseline.data.dto.PlaySessionDto
import app.baseline.data.dto.PlayStatDto
import app.baseline.data.dto.PlaySummaryDto
import app.baseline.data.dto.PlayerSummaryDto
import app.baseline.data.dto.PlaysResponse
import app.baseline.data.dto.PriceEntryDto
import app.baseline.data.dto.PriceRequest
import app.baseline.data.dto.RulesDocDto
import app.baseline.data.dto.SuggestResponse
import app.baseline.data.dto.TokenResponse
import app.baseline.data.dto.WishlistItemDto
import app.baseline.data.dto.WishlistLinkDto
import app.baseline.data.dto.WishlistUpsertRequest

import java.io.IOException
import java.time.OffsetDateTime
import java.util.UUID

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

/** An error answered as a non-2xx status with an ErrorEnvelope. */
class Fail(val code: Int, message: String) : Exception(message)

fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

fun now(): String = OffsetDateTime.now().toString()

/** Checks an ISO-8601 offset date-time sent by the app. */
private fun time(s: String?): String? =
    s?.let { runCatching { OffsetDateTime.parse(it).toString() }.getOrNull() ?: fail(400, "Dates must be ISO-8601 date-times") }

private val STOP = setOf("the", "and", "for", "what", "how", "can", "does", "when", "with", "you", "are", "that", "this", "who", "why", "per")

private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 2 && it !in STOP }.toSet()

class Doc(val dto: RulesDocDto, val bytes: ByteArray, val text: String)

class StubStore {
    private var seq = 0
    private fun newId() = (++seq).toString()
    private fun <T> HashMap<String, MutableList<T>>.of(id: String) = getOrPut(id) { mutableListOf() }

    val games = LinkedHashMap<String, GameDto>()
    val photos = HashMap<String, ByteArray>()
    val plays = HashMap<String, MutableList<PlaySessionDto>>()
    val docs = HashMap<String, MutableList<Doc>>()
    val faqs = HashMap<String, MutableList<FaqDto>>()
    val chats = HashMap<String, MutableList<ChatTurnDto>>()
    val sessions = HashMap<String, ActiveSessionDto>()
    val wishlist = LinkedHashMap<String, WishlistItemDto>()
    private val users = HashMap<String, Pair<String, String>>() // email -> (id, password)
    val access = HashMap<String, String>() // access token -> email
    val refreshTokens = HashMap<String, String>() // refresh token -> email

    // Games.
    fun game(id: String) = games[id] ?: fail(404, "Game not found")

    fun out(g: GameDto): GameDto = g.copy(
        hasPhoto = g.id in photos,
        parentName = g.parentId?.let { games[it]?.name },
        playCount = plays[g.id]?.size ?: 0,
        expansions = games.values.filter { it.parentId == g.id }.sortedBy { it.sortIndex }.map { out(it) },
    )

    fun shelf() = games.values.filter { it.parentId == null }.sortedBy { it.sortIndex }.map { out(it) }

    /** Creates a game, or updates [old] with the fields sent. */
    fun saveGame(r: GameUpsertRequest, old: GameDto? = null): GameDto {
        if (r.name.isBlank()) fail(400, "Name is required")
        r.parentId?.let { val p = games[it]; if (p == null || p.parentId != null || it == old?.id) fail(400, "parentId must name a base game") }
        val g = old ?: GameDto(newId(), "", null, null, null, null, null, null, "other", null, false, null,
            (games.values.maxOfOrNull { it.sortIndex } ?: -1) + 1)
        return g.copy(
            name = r.name.trim(), bggId = r.bggId ?: g.bggId, yearPublished = r.yearPublished ?: g.yearPublished,
            minPlayers = r.minPlayers ?: g.minPlayers, maxPlayers = r.maxPlayers ?: g.maxPlayers,
            minPlaytime = r.minPlaytime ?: g.minPlaytime, maxPlaytime = r.maxPlaytime ?: g.maxPlaytime,
            genre = r.genre?.ifBlank { null } ?: g.genre, thumbnailUrl = r.thumbnailUrl ?: g.thumbnailUrl,
            spineColor = r.spineColor ?: g.spineColor, parentId = r.parentId ?: g.parentId,
        ).also { games[it.id] = it }
    }

    /** Removes the game with its expansions and everything kept for them. */
    fun deleteGame(id: String) {
        game(id)
        (games.values.filter { it.parentId == id }.map { it.id } + id).forEach { k ->
            listOf(games, photos, plays, docs, faqs, chats, sessions).forEach { it.remove(k) }
        }
    }

    /** The least played base game that fits the players, time and genre given. */
    fun suggest(players: Int?, maxMinutes: Int?, genre: String?): SuggestResponse {
        val fits = shelf().filter { g ->
            (players == null || players in (g.minPlayers ?: 1)..(g.maxPlayers ?: Int.MAX_VALUE)) &&
                (maxMinutes == null || (g.maxPlaytime ?: g.minPlaytime ?: 0) <= maxMinutes) &&
                (genre == null || g.genre == genre)
        }
        val what = listOfNotNull(players?.let { "$it players" }, maxMinutes?.let { "$it minutes or less" }, genre?.let { "the $it genre" })
            .joinToString(", ")
        val pick = fits.minWithOrNull(compareBy({ it.playCount }, { it.sortIndex }))
            ?: return SuggestResponse(null, if (what.isEmpty()) "Your shelf has no games yet." else "Nothing on your shelf fits $what.")
        val n = pick.playCount
        return SuggestResponse(pick, (if (what.isEmpty()) "Anything goes" else "Fits $what") +
            "; played $n time${if (n == 1) "" else "s"}, the least of the ${fits.size} that fit.")
    }

    // Rulebooks.
    fun doc(gameId: String, docId: String) = docs[gameId]?.find { it.dto.id == docId } ?: fail(404, "Rulebook not found")

    fun docsOf(gameId: String) = game(gameId).let { docs.of(gameId).map { it.dto } }

    fun addDoc(gameId: String, filename: String?, bytes: ByteArray): RulesDocDto {
        game(gameId)
        val (pages, text) = try {
            Loader.loadPDF(bytes).use { it.numberOfPages to PDFTextStripper().getText(it) }
        } catch (e: IOException) {
            fail(400, "Not a readable PDF")
        }
        return RulesDocDto(newId(), filename ?: "rules.pdf", pages, now()).also { docs.of(gameId) += Doc(it, bytes, text) }
    }

    // FAQs.
    fun faqsOf(gameId: String) = game(gameId).let { faqs.of(gameId).sortedWith(compareBy({ !it.pinned }, { it.sortIndex })) }

    /** Creates a FAQ, or changes the fields sent of FAQ [faqId]. */
    fun saveFaq(gameId: String, r: FaqUpsertRequest, faqId: String?): FaqDto {
        val list = game(gameId).let { faqs.of(gameId) }
        val old = faqId?.let { i -> list.find { it.id == i } ?: fail(404, "FAQ not found") }
        val f = (old ?: FaqDto(newId(), "", "", false, (list.maxOfOrNull { it.sortIndex } ?: -1) + 1))
            .let { it.copy(question = r.question ?: it.question, answer = r.answer ?: it.answer, pinned = r.pinned ?: it.pinned) }
        if (f.question.isBlank()) fail(400, "Question is required")
        list.removeAll { it.id == f.id }
        return f.also { list += it }
    }

    /**
     * Stands in for the AI model: answers with the FAQ or rulebook sentence (of the game and, for an
     * expansion, its base game) that shares the most words with the question.
     */
    fun chat(gameId: String, question: String): String {
        val g = game(gameId)
        val passages = listOfNotNull(g.id, g.parentId).flatMap { id ->
            faqs.of(id).map { "${it.question} ${it.answer}" to "From the FAQ: ${it.answer}" } +
                docs.of(id).flatMap { d ->
                    d.text.split(Regex("(?<=[.!?])\\s+|\\n\\s*\\n")).map { it.replace(Regex("\\s+"), " ").trim() }
                        .filter { it.isNotEmpty() }.map { it to "From ${d.dto.filename}: $it" }
                }
        }
        val q = words(question)
        val best = passages.map { (words(it.first) intersect q).size to it.second }.maxByOrNull { it.first }
        val answer = best?.takeIf { it.first > 0 }?.second ?: "The rules I have say nothing about that."
        chats.of(gameId) += listOf(ChatTurnDto("user", question), ChatTurnDto("model", answer))
        return answer
    }

    fun chatOf(gameId: String) = game(gameId).let { chats.of(gameId).toList() }

    // Plays.
    /** Logs a play, or replaces play [playId] with the body sent (keeping its date unless one is sent). */
    fun savePlay(gameId: String, r: CreatePlayRequest, playId: String?): PlaySessionDto {
        val list = game(gameId).let { plays.of(gameId) }
        val old = playId?.let { i -> list.find { it.id == i } ?: fail(404, "Play not found") }
        if (r.players.isEmpty()) fail(400, "A play needs at least one player")
        val p = PlaySessionDto(
            old?.id ?: newId(), time(r.playedAt) ?: old?.playedAt ?: now(), r.notes,
            r.players.map { PlayPlayerDto(newId(), it.name, it.score, it.isWinner ?: false) },
            r.stats.orEmpty().map { PlayStatDto(newId(), it.playerName, it.label, it.value) },
        )
        list.removeAll { it.id == p.id }
        return p.also { list += it }
    }

    fun playsOf(gameId: String): PlaysResponse {
        val list = game(gameId).let { plays.of(gameId).sortedByDescending { OffsetDateTime.parse(it.playedAt) } }
        val people = list.flatMap { it.players }.groupBy { it.name }
            .map { (n, ps) -> PlayerSummaryDto(n, ps.size, ps.count { it.isWinner }) }
            .sortedWith(compareBy({ -it.wins }, { -it.plays }, { it.name }))
        return PlaysResponse(list, PlaySummaryDto(list.size, list.firstOrNull()?.playedAt, people))
    }

    fun deletePlay(gameId: String, playId: String) {
        game(gameId)
        if (!plays.of(gameId).removeAll { it.id == playId }) fail(404, "Play not found")
    }

    // Sessions (one per game).
    fun session(gameId: String) = game(gameId).let { sessions[gameId] } ?: fail(404, "No session is running")

    // Wishlist.
    fun item(id: String) = wishlist[id] ?: fail(404, "Wishlist item not found")

    fun out(i: WishlistItemDto): WishlistItemDto {
        val latest = i.prices.maxByOrNull { OffsetDateTime.parse(it.seenAt) }
        return i.copy(latestPricePence = latest?.pricePence, latestCurrency = latest?.currency, lowestPricePence = i.prices.minOfOrNull { it.pricePence })
    }

    /** Creates an item, or updates [old] with the fields sent. */
    fun saveItem(r: WishlistUpsertRequest, old: WishlistItemDto?): WishlistItemDto {
        if (r.name.isBlank()) fail(400, "Name is required")
        val i = old ?: WishlistItemDto(newId(), "", null, "other", null, null, null,
            (wishlist.values.maxOfOrNull { it.sortIndex } ?: -1) + 1, emptyList(), emptyList(), null, null, null)
        return i.copy(
            name = r.name.trim(), bggId = r.bggId ?: i.bggId, genre = r.genre?.ifBlank { null } ?: i.genre,
            thumbnailUrl = r.thumbnailUrl ?: i.thumbnailUrl, spineColor = r.spineColor ?: i.spineColor, notes = r.notes ?: i.notes,
        ).also { wishlist[it.id] = it }
    }

    private fun editItem(id: String, change: (WishlistItemDto) -> WishlistItemDto) = change(item(id)).also { wishlist[id] = it }

    fun addPrice(id: String, r: PriceRequest) = PriceEntryDto(newId(), r.pricePence, r.currency ?: "GBP", r.source, time(r.seenAt) ?: now())
        .also { p -> editItem(id) { it.copy(prices = it.prices + p) } }

    fun dropPrice(id: String, priceId: String) = editItem(id) { i ->
        i.copy(prices = i.prices.filter { it.id != priceId }.also { if (it.size == i.prices.size) fail(404, "Price not found") })
    }

    fun addLink(id: String, r: LinkRequest): WishlistLinkDto {
        if (r.url.isBlank()) fail(400, "A link needs a url")
        return WishlistLinkDto(newId(), r.label.ifBlank { r.url }, r.url).also { l -> editItem(id) { it.copy(links = it.links + l) } }
    }

    fun dropLink(id: String, linkId: String) = editItem(id) { i ->
        i.copy(links = i.links.filter { it.id != linkId }.also { if (it.size == i.links.size) fail(404, "Link not found") })
    }

    /** Moves the item to the shelf as a new game; returns its id. */
    fun acquire(id: String): String {
        val i = item(id)
        return saveGame(GameUpsertRequest(i.name, i.bggId, genre = i.genre, thumbnailUrl = i.thumbnailUrl, spineColor = i.spineColor))
            .id.also { wishlist.remove(id) }
    }

    // Accounts: tokens are random strings.
    private fun tokens(email: String) = TokenResponse(UUID.randomUUID().toString(), UUID.randomUUID().toString())
        .also { access[it.accessToken] = email; refreshTokens[it.refreshToken] = email }

    fun signIn(email: String, password: String, register: Boolean): AuthResponse {
        val e = email.trim().lowercase()
        if (e.isEmpty() || password.isEmpty()) fail(400, "Email and password are required")
        if (register) {
            if (e in users) fail(409, "An account with this email already exists")
            users[e] = newId() to password
        } else if (users[e]?.second != password) fail(401, "Wrong email or password")
        return tokens(e).let { AuthResponse(it.accessToken, it.refreshToken, e) }
    }

    fun refresh(token: String) = tokens(refreshTokens.remove(token) ?: fail(401, "Sign-in expired"))

    fun me(bearer: String?) = bearer?.let { access[it] }?.let { MeResponse(users.getValue(it).first, it) } ?: fail(401, "Not signed in")
}
