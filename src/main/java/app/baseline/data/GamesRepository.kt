/*
 * Wraps each ApiService call in safeCall with the shared error adapter and, on success, narrows
 * the response envelope to the one field callers need, or to Unit where the body is dropped. The
 * private map extension at the bottom does that narrowing and hands any Error back as it is.
 * Upload methods first turn raw bytes into a multipart part. downloadRulesBytes returns bytes with
 * no envelope, so downloadRules runs it on Dispatchers.IO and does no mapping. plays and suggest
 * return their whole response, and the class keeps no state beyond api and errorAdapter.
 */
package app.baseline.data

import app.baseline.data.dto.ActiveSessionDto
import app.baseline.data.dto.AiGameDto
import app.baseline.data.dto.AiLookupRequest
import app.baseline.data.dto.BggGameDto
import app.baseline.data.dto.BggSearchResultDto
import app.baseline.data.dto.ChatRequest
import app.baseline.data.dto.ChatTurnDto
import app.baseline.data.dto.CreatePlayRequest
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.FaqDto
import app.baseline.data.dto.FaqUpsertRequest
import app.baseline.data.dto.FinishRequest
import app.baseline.data.dto.GameDto
import app.baseline.data.dto.GameUpsertRequest
import app.baseline.data.dto.PlaySessionDto
import app.baseline.data.dto.PlaysResponse
import app.baseline.data.dto.ReorderRequest
import app.baseline.data.dto.RulesDocDto
import app.baseline.data.dto.SessionPatchRequest
import app.baseline.data.dto.SessionStartRequest
import app.baseline.data.dto.SuggestResponse
import app.baseline.data.dto.WidgetsRequest
import app.baseline.util.ApiResult
import app.baseline.util.safeCall

import com.squareup.moshi.JsonAdapter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Games, rules docs, FAQs, chat, plays, suggestions and sessions.
 * Each call unwraps its response envelope.
 */
class GamesRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    // Games.
    suspend fun list(): ApiResult<List<GameDto>> =
        safeCall(errorAdapter) { api.games() }.map { it.games }
    /**
     * Same pattern as list: a successful envelope yields only its game field, and any other
     * envelope field is dropped.
     */
    suspend fun get(id: String): ApiResult<GameDto> =
        safeCall(errorAdapter) { api.game(id) }.map { it.game }
    suspend fun create(body: GameUpsertRequest): ApiResult<GameDto> =
        safeCall(errorAdapter) { api.createGame(body) }.map { it.game }
    suspend fun update(id: String, body: GameUpsertRequest): ApiResult<GameDto> =
        safeCall(errorAdapter) { api.updateGame(id, body) }.map { it.game }
    /**
     * The empty lambda evaluates to Unit, so a successful response body is thrown away and the
     * caller learns only whether the call succeeded.
     */
    suspend fun delete(id: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.deleteGame(id) }.map { }
    /**
     * The ids are sent in the order given, wrapped in a ReorderRequest.
     */
    suspend fun reorder(orderedIds: List<String>): ApiResult<Unit> =
        safeCall(errorAdapter) { api.reorderGames(ReorderRequest(orderedIds)) }.map { }

    /** Box photo: multipart field `photo`, sent as box.jpg. */
    suspend fun uploadPhoto(id: String, jpeg: ByteArray): ApiResult<GameDto> {
        // The field name "photo" and the file name "box.jpg" are fixed, and the content type is
        // always image/jpeg. The bytes are not checked, so a PNG passed here is still labelled as
        // JPEG.
        val part = MultipartBody.Part.createFormData(
            "photo", "box.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()),
        )
        // Success carries the game from the response envelope, so callers can refresh from it
        // without a second fetch.
        return safeCall(errorAdapter) { api.uploadPhoto(id, part) }.map { it.game }
    }
    /**
     * Like uploadPhoto, this yields the game from the response rather than Unit.
     */
    suspend fun deletePhoto(id: String): ApiResult<GameDto> =
        safeCall(errorAdapter) { api.deletePhoto(id) }.map { it.game }

    // BGG prefill.
    suspend fun bggSearch(query: String): ApiResult<List<BggSearchResultDto>> =
        safeCall(errorAdapter) { api.bggSearch(query) }.map { it.results }
    /**
     * The lookup uses the integer id taken from a bggSearch result, not the app's own string game
     * id.
     */
    suspend fun bggGame(bggId: Int): ApiResult<BggGameDto> =
        safeCall(errorAdapter) { api.bggGame(bggId) }.map { it.game }

    // Rules docs.
    suspend fun rulesDocs(gameId: String): ApiResult<List<RulesDocDto>> =
        safeCall(errorAdapter) { api.rulesDocs(gameId) }.map { it.docs }

    /**
     * Unlike uploadPhoto, the caller chooses the part's file name, and that name is passed through
     * unchanged.
     */
    suspend fun uploadRules(
        gameId: String,
        filename: String,
        pdf: ByteArray,
    ): ApiResult<RulesDocDto> {
        // The form field is "pdf" and the content type is always application/pdf, whatever the
        // bytes hold.
        val part = MultipartBody.Part.createFormData(
            "pdf", filename, pdf.toRequestBody("application/pdf".toMediaType()),
        )
        return safeCall(errorAdapter) { api.uploadRules(gameId, part) }.map { it.doc }
    }

    /**
     * Fetch a rule PDF's bytes through the API client.
     * Runs off the main thread.
     */
    suspend fun downloadRules(gameId: String, docId: String): ApiResult<ByteArray> =
        safeCall(errorAdapter) {
            // Because the IO switch sits inside safeCall's block, the result is wrapped in
            // ApiResult like every other call, while the transfer itself runs off the caller's
            // dispatcher.
            withContext(Dispatchers.IO) { downloadRulesBytes(api, gameId, docId) }
        }

    suspend fun deleteRules(gameId: String, docId: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.deleteRules(gameId, docId) }.map { }

    // FAQs.
    suspend fun faqs(gameId: String): ApiResult<List<FaqDto>> =
        safeCall(errorAdapter) { api.faqs(gameId) }.map { it.faqs }
    /**
     * createFaq builds the FaqUpsertRequest from separate arguments, whereas updateFaq expects a
     * request body the caller has already built.
     */
    suspend fun createFaq(gameId: String, question: String, answer: String, pinned: Boolean): ApiResult<FaqDto> =
        safeCall(errorAdapter) { api.createFaq(gameId, FaqUpsertRequest(question, answer, pinned)) }.map { it.faq }
    suspend fun updateFaq(gameId: String, faqId: String, body: FaqUpsertRequest): ApiResult<FaqDto> =
        safeCall(errorAdapter) { api.updateFaq(gameId, faqId, body) }.map { it.faq }
    suspend fun deleteFaq(gameId: String, faqId: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.deleteFaq(gameId, faqId) }.map { }

    // Chat with the rules.
    suspend fun chatHistory(gameId: String): ApiResult<List<ChatTurnDto>> =
        safeCall(errorAdapter) { api.chatHistory(gameId) }.map { it.messages }

    /** Sends the question with the prior turns; returns the answer. */
    suspend fun chat(gameId: String, question: String, history: List<ChatTurnDto>): ApiResult<String> =
        safeCall(errorAdapter) { api.chat(gameId, ChatRequest(question, history)) }.map { it.answer }

    // Play history.
    suspend fun plays(gameId: String): ApiResult<PlaysResponse> =
        safeCall(errorAdapter) { api.plays(gameId) }
    /**
     * logPlay and editPlay share CreatePlayRequest, so a change to that type affects both creating
     * and editing a play.
     */
    suspend fun logPlay(gameId: String, body: CreatePlayRequest): ApiResult<PlaySessionDto> =
        safeCall(errorAdapter) { api.logPlay(gameId, body) }.map { it.play }
    suspend fun editPlay(gameId: String, playId: String, body: CreatePlayRequest): ApiResult<PlaySessionDto> =
        safeCall(errorAdapter) { api.editPlay(gameId, playId, body) }.map { it.play }
    /**
     * The lambda returns Unit, so the response body is discarded here as in the other deletes.
     */
    suspend fun deletePlay(gameId: String, playId: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.deletePlay(gameId, playId) }.map { }

    // Recommendations.
    suspend fun suggest(players: Int?, maxMinutes: Int?, genre: String?): ApiResult<SuggestResponse> =
        safeCall(errorAdapter) { api.suggest(players, maxMinutes, genre) }

    // AI lookup by name.
    suspend fun aiLookup(name: String): ApiResult<List<AiGameDto>> =
        safeCall(errorAdapter) { api.aiLookup(AiLookupRequest(name)) }.map { it.games }

    // Assistant widgets and active sessions.
    suspend fun setWidgets(gameId: String, widgets: List<String>): ApiResult<GameDto> =
        safeCall(errorAdapter) { api.setWidgets(gameId, WidgetsRequest(widgets)) }.map { it.game }

    /**
     * The result type is nullable, so Success can carry null, which differs from an Error. Callers
     * must handle both cases.
     */
    suspend fun session(gameId: String): ApiResult<ActiveSessionDto?> =
        safeCall(errorAdapter) { api.session(gameId) }.map { it.session }

    /**
     * Returns the session from the response envelope, which may also be null on Success.
     */
    suspend fun startSession(gameId: String, players: List<String>, widgets: List<String>): ApiResult<ActiveSessionDto?> =
        safeCall(errorAdapter) { api.startSession(gameId, SessionStartRequest(players, widgets)) }.map { it.session }

    /**
     * Only state is set, and by name; the other fields of SessionPatchRequest keep their defaults.
     */
    suspend fun patchSessionState(gameId: String, state: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.patchSession(gameId, SessionPatchRequest(state = state)) }.map { }

    /**
     * This ends the session without logging a play, unlike finishSession.
     */
    suspend fun deleteSession(gameId: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.deleteSession(gameId) }.map { }

    /** End a session and log it in the same call; returns the new play id. */
    suspend fun finishSession(gameId: String, body: FinishRequest): ApiResult<String?> =
        safeCall(errorAdapter) { api.finishSession(gameId, body) }.map { it.playId }

    /**
     * Success runs transform on its data and rewraps the result. Error is returned as is, so
     * transform never runs when a call fails. Being inline, it lets the lambdas above run directly
     * in the calling coroutine.
     */
    private inline fun <T, R> ApiResult<T>.map(transform: (T) -> R): ApiResult<R> = when (this) {
        is ApiResult.Success -> ApiResult.Success(transform(data))
        is ApiResult.Error -> this
    }
}
