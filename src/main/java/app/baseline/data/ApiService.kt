/*
 * Declares the backend's REST endpoints for Retrofit, which builds the implementation at runtime
 * from these annotations. Each method is a suspend function that sends one HTTP request and
 * returns the body as a DTO, or as the raw ResponseBody where no typed result is read. Paths have
 * no leading slash, so Retrofit appends them to the base URL's path instead of replacing it. Games
 * own nested routes for widgets, photo, rules docs, FAQs, chat, plays and one session, and
 * wishlist items own nested prices and links.
 */
package app.baseline.data

import app.baseline.data.dto.AcquireResponse
import app.baseline.data.dto.AiLookupRequest
import app.baseline.data.dto.AiLookupResponse
import app.baseline.data.dto.AppVersionDto
import app.baseline.data.dto.AuthResponse
import app.baseline.data.dto.BggGameResponse
import app.baseline.data.dto.BggSearchResponse
import app.baseline.data.dto.ChatHistoryResponse
import app.baseline.data.dto.ChatRequest
import app.baseline.data.dto.ChatResponse
import app.baseline.data.dto.CreatePlayRequest
import app.baseline.data.dto.CredsRequest
import app.baseline.data.dto.FaqResponse
import app.baseline.data.dto.FaqUpsertRequest
import app.baseline.data.dto.FaqsResponse
import app.baseline.data.dto.FinishRequest
import app.baseline.data.dto.FinishResponse
import app.baseline.data.dto.GameResponse
import app.baseline.data.dto.GameUpsertRequest
import app.baseline.data.dto.GamesResponse
import app.baseline.data.dto.LinkRequest
import app.baseline.data.dto.LinkResponse
import app.baseline.data.dto.LogoutRequest
import app.baseline.data.dto.MeResponse
import app.baseline.data.dto.PlayResponse
import app.baseline.data.dto.PlaysResponse
import app.baseline.data.dto.PriceRequest
import app.baseline.data.dto.PriceResponse
import app.baseline.data.dto.RefreshRequest
import app.baseline.data.dto.ReorderRequest
import app.baseline.data.dto.RulesDocResponse
import app.baseline.data.dto.RulesDocsResponse
import app.baseline.data.dto.SessionPatchRequest
import app.baseline.data.dto.SessionResponse
import app.baseline.data.dto.SessionStartRequest
import app.baseline.data.dto.SuggestResponse
import app.baseline.data.dto.TokenResponse
import app.baseline.data.dto.WidgetsRequest
import app.baseline.data.dto.WishlistItemResponse
import app.baseline.data.dto.WishlistItemsResponse
import app.baseline.data.dto.WishlistUpsertRequest

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * These suspend functions return the body type directly, so a non-2xx status is thrown as
 * retrofit2.HttpException and a network failure as an IOException. Callers need try/catch rather
 * than status checks.
 */
interface ApiService {
    @GET("api/app/version")
    suspend fun appVersion(): AppVersionDto

    /**
     * register and login take the same CredsRequest body and return the same AuthResponse type,
     * differing only in path.
     */
    @POST("api/auth/register")
    suspend fun register(@Body body: CredsRequest): AuthResponse

    @POST("api/auth/login")
    suspend fun login(@Body body: CredsRequest): AuthResponse

    @POST("api/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): TokenResponse

    /**
     * As with every method here typed ResponseBody, the caller owns the returned body and should
     * close it, as downloadRulesBytes does with use, or the underlying connection stays held.
     */
    @POST("api/auth/logout")
    suspend fun logout(@Body body: LogoutRequest): ResponseBody

    @GET("api/auth/me")
    suspend fun me(): MeResponse

    // Retrofit URL-encodes `q`.
    @GET("api/bgg/search")
    suspend fun bggSearch(@Query("q") query: String): BggSearchResponse

    /**
     * The Int is written into the path as text, so bggId 174430 requests api/bgg/game/174430.
     */
    @GET("api/bgg/game/{bggId}")
    suspend fun bggGame(@Path("bggId") bggId: Int): BggGameResponse

    @POST("api/ai/game-lookup")
    suspend fun aiLookup(@Body body: AiLookupRequest): AiLookupResponse

    @GET("api/games")
    suspend fun games(): GamesResponse

    @POST("api/games")
    suspend fun createGame(@Body body: GameUpsertRequest): GameResponse

    @GET("api/games/{id}")
    suspend fun game(@Path("id") id: String): GameResponse

    // Wishlist.
    @GET("api/wishlist")
    suspend fun wishlist(): WishlistItemsResponse

    @POST("api/wishlist")
    suspend fun createWishlistItem(@Body body: WishlistUpsertRequest): WishlistItemResponse

    /**
     * Update sends the same WishlistUpsertRequest type that create uses, with the item id in the
     * path.
     */
    @PATCH("api/wishlist/{id}")
    suspend fun updateWishlistItem(
        @Path("id") id: String,
        @Body body: WishlistUpsertRequest,
    ): WishlistItemResponse

    @DELETE("api/wishlist/{id}")
    suspend fun deleteWishlistItem(@Path("id") id: String): ResponseBody

    @POST("api/wishlist/{id}/acquire")
    suspend fun acquireWishlistItem(@Path("id") id: String): AcquireResponse

    /**
     * Prices and links are child records of one wishlist item: adding one posts to the item's
     * path, and deleting one needs both the item id and the child id.
     */
    @POST("api/wishlist/{id}/prices")
    suspend fun addPrice(@Path("id") id: String, @Body body: PriceRequest): PriceResponse

    @DELETE("api/wishlist/{id}/prices/{priceId}")
    suspend fun deletePrice(@Path("id") id: String, @Path("priceId") priceId: String): ResponseBody

    @POST("api/wishlist/{id}/links")
    suspend fun addLink(@Path("id") id: String, @Body body: LinkRequest): LinkResponse

    @DELETE("api/wishlist/{id}/links/{linkId}")
    suspend fun deleteLink(@Path("id") id: String, @Path("linkId") linkId: String): ResponseBody

    @GET("api/wishlist/{id}")
    suspend fun wishlistItem(@Path("id") id: String): WishlistItemResponse

    // Suggestions. Null query params are omitted from the request.
    @GET("api/games/suggest")
    suspend fun suggest(
        @Query("players") players: Int?,
        @Query("maxMinutes") maxMinutes: Int?,
        @Query("genre") genre: String?,
    ): SuggestResponse

    /**
     * reorderGames uses a fixed path with no game id, so the whole ordering travels in the
     * ReorderRequest body, and the response is read only as a raw body.
     */
    @PUT("api/games/reorder")
    suspend fun reorderGames(@Body body: ReorderRequest): ResponseBody

    @PATCH("api/games/{id}")
    suspend fun updateGame(@Path("id") id: String, @Body body: GameUpsertRequest): GameResponse

    @DELETE("api/games/{id}")
    suspend fun deleteGame(@Path("id") id: String): ResponseBody

    // Replaces a game's widgets with the full set sent.
    @PUT("api/games/{id}/widgets")
    suspend fun setWidgets(@Path("id") id: String, @Body body: WidgetsRequest): GameResponse

    @Multipart
    @POST("api/games/{id}/photo")
    suspend fun uploadPhoto(
        @Path("id") id: String,
        @Part photo: MultipartBody.Part,
    ): GameResponse

    // Removes the game's uploaded photo and returns the updated game.
    @DELETE("api/games/{id}/photo")
    suspend fun deletePhoto(@Path("id") id: String): GameResponse

    // Rules docs. The file itself is fetched separately (see [rulesFile]).
    @GET("api/games/{id}/rules")
    suspend fun rulesDocs(@Path("id") id: String): RulesDocsResponse

    /**
     * The same multipart rule as uploadPhoto applies, so the pdf part carries its own field name.
     * The result is the one created doc, not the list that rulesDocs returns.
     */
    @Multipart
    @POST("api/games/{id}/rules")
    suspend fun uploadRules(
        @Path("id") id: String,
        @Part pdf: MultipartBody.Part,
    ): RulesDocResponse

    // Returns the raw file body. `@Streaming` keeps Retrofit from buffering the whole body in memory.
    @Streaming
    @GET("api/games/{id}/rules/{docId}/file")
    suspend fun rulesFile(@Path("id") id: String, @Path("docId") docId: String): ResponseBody

    /**
     * Deleting a rules doc needs both the game id and the doc id, the same pair that rulesFile
     * takes.
     */
    @DELETE("api/games/{id}/rules/{docId}")
    suspend fun deleteRules(@Path("id") id: String, @Path("docId") docId: String): ResponseBody

    @GET("api/games/{id}/faqs")
    suspend fun faqs(@Path("id") id: String): FaqsResponse

    @POST("api/games/{id}/faqs")
    suspend fun createFaq(@Path("id") id: String, @Body body: FaqUpsertRequest): FaqResponse

    @PATCH("api/games/{id}/faqs/{faqId}")
    suspend fun updateFaq(
        @Path("id") id: String,
        @Path("faqId") faqId: String,
        @Body body: FaqUpsertRequest,
    ): FaqResponse

    @DELETE("api/games/{id}/faqs/{faqId}")
    suspend fun deleteFaq(@Path("id") id: String, @Path("faqId") faqId: String): ResponseBody

    /**
     * The same chat path serves two verbs: POST sends one ChatRequest and returns a ChatResponse,
     * and the GET in chatHistory returns a ChatHistoryResponse.
     */
    @POST("api/games/{id}/chat")
    suspend fun chat(@Path("id") id: String, @Body body: ChatRequest): ChatResponse

    @GET("api/games/{id}/chat")
    suspend fun chatHistory(@Path("id") id: String): ChatHistoryResponse

    @POST("api/games/{id}/plays")
    suspend fun logPlay(@Path("id") id: String, @Body body: CreatePlayRequest): PlayResponse

    @GET("api/games/{id}/plays")
    suspend fun plays(@Path("id") id: String): PlaysResponse

    @PATCH("api/games/{id}/plays/{playId}")
    suspend fun editPlay(
        @Path("id") id: String,
        @Path("playId") playId: String,
        @Body body: CreatePlayRequest,
    ): PlayResponse

    @DELETE("api/games/{id}/plays/{playId}")
    suspend fun deletePlay(@Path("id") id: String, @Path("playId") playId: String): ResponseBody

    /**
     * Session routes carry no session id, so each call addresses the session tied to the game id:
     * POST starts it, GET reads it, PATCH changes it, finish closes it and DELETE discards it.
     */
    @POST("api/games/{id}/session")
    suspend fun startSession(
        @Path("id") id: String,
        @Body body: SessionStartRequest,
    ): SessionResponse

    @GET("api/games/{id}/session")
    suspend fun session(@Path("id") id: String): SessionResponse

    @PATCH("api/games/{id}/session")
    suspend fun patchSession(
        @Path("id") id: String,
        @Body body: SessionPatchRequest,
    ): SessionResponse

    @POST("api/games/{id}/session/finish")
    suspend fun finishSession(@Path("id") id: String, @Body body: FinishRequest): FinishResponse

    // Discards the game's current session.
    @DELETE("api/games/{id}/session")
    suspend fun deleteSession(@Path("id") id: String): ResponseBody
}
