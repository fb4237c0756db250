/*
 * Declares the Retrofit endpoints the app calls on its backend, grouped by area: sign-in and
 * registration, push and device registration, the partner's account data and transfers, service
 * centers, stock and new arrivals, partner search, subscription receipts and their admin review,
 * planner tasks, and the AI chat and coach. Every call is a suspend function whose path has no
 * leading slash, so it resolves against the base URL of the Retrofit instance that implements this
 * interface. Methods with a declared result get the response body converted to that type; the rest
 * return nothing and report only failures.
 */
package com.fenbevan.partner.data.api

import com.fenbevan.partner.data.model.AiChatRequest
import com.fenbevan.partner.data.model.AiChatResponse
import com.fenbevan.partner.data.model.AssistantAdvice
import com.fenbevan.partner.data.model.AuthRequest
import com.fenbevan.partner.data.model.AuthResponse
import com.fenbevan.partner.data.model.BinaryTree
import com.fenbevan.partner.data.model.Category
import com.fenbevan.partner.data.model.CenterStockPage
import com.fenbevan.partner.data.model.CitySuggestResponse
import com.fenbevan.partner.data.model.CoachHistory
import com.fenbevan.partner.data.model.CoachPreferences
import com.fenbevan.partner.data.model.CoachSettings
import com.fenbevan.partner.data.model.CountryCount
import com.fenbevan.partner.data.model.FenbevanBalances
import com.fenbevan.partner.data.model.FenbevanProfile
import com.fenbevan.partner.data.model.NewArrivalsResponse
import com.fenbevan.partner.data.model.PartnerCheckResponse
import com.fenbevan.partner.data.model.PartnerSearchResponse
import com.fenbevan.partner.data.model.PersonalVolume
import com.fenbevan.partner.data.model.PlannerTask
import com.fenbevan.partner.data.model.ReceiptUpload
import com.fenbevan.partner.data.model.RegisterRequest
import com.fenbevan.partner.data.model.ServiceCenter
import com.fenbevan.partner.data.model.ServiceCenterListResponse
import com.fenbevan.partner.data.model.StatusResponse
import com.fenbevan.partner.data.model.StockItem
import com.fenbevan.partner.data.model.StockListResponse
import com.fenbevan.partner.data.model.SubscriptionActivation
import com.fenbevan.partner.data.model.SubscriptionAdminList
import com.fenbevan.partner.data.model.SubscriptionApproval
import com.fenbevan.partner.data.model.SubscriptionRequest
import com.fenbevan.partner.data.model.SubscriptionStatus
import com.fenbevan.partner.data.model.TaskListResponse
import com.fenbevan.partner.data.model.TransferConfirmation
import com.fenbevan.partner.data.model.TransferForm
import com.fenbevan.partner.data.model.TransferQuote
import com.fenbevan.partner.data.model.TransferRecipient
import com.fenbevan.partner.data.model.TransferStatus
import com.fenbevan.partner.data.model.UnreadCountResponse
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * For these suspend calls, a non-2xx status throws Retrofit's HttpException instead of returning,
 * so callers need to catch it, including on the methods that return nothing.
 */
interface ApiService {
    // === Auth ===
    @POST("api/auth/fenbevan")
    suspend fun fenbevanLogin(@Body body: AuthRequest): AuthResponse

    @POST("api/auth/login")
    suspend fun login(@Body body: AuthRequest): AuthResponse

    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    /**
     * The login travels as a query parameter, so Retrofit URL-encodes it; callers pass the raw
     * value.
     */
    @GET("api/partner/check")
    suspend fun checkPartner(@Query("login") login: String): PartnerCheckResponse

    // === Push ===
    @POST("api/push/register")
    suspend fun registerPush(@Body body: Map<String, String>, @Header("Authorization") auth: String)

    // Регистрация устройства
    @POST("api/device/register")
    suspend fun registerDevice(@Body body: Map<String, @JvmSuppressWildcards Any?>)

    /**
     * The Authorization value is sent exactly as passed, so the caller must supply the complete
     * header value, scheme included. The same applies to registerPush and fenbevanLogout.
     */
    @POST("api/push/unregister")
    suspend fun unregisterPush(@Body body: Map<String, String>, @Header("Authorization") auth: String)

    // === Fenbevan ===
    @GET("api/fenbevan/profile")
    suspend fun fenbevanProfile(): FenbevanProfile

    @GET("api/fenbevan/balances")
    suspend fun fenbevanBalances(): FenbevanBalances

    @GET("api/fenbevan/personal-volume")
    suspend fun personalVolume(): PersonalVolume

    /**
     * A null cursor leaves the parameter out of the URL entirely, rather than sending an empty
     * value.
     */
    @GET("api/fenbevan/binary")
    suspend fun fenbevanBinary(@Query("cursor") cursor: String? = null): BinaryTree

    @POST("api/fenbevan/logout")
    suspend fun fenbevanLogout(@Header("Authorization") authorization: String)

    // Перевод средств между партнёрами
    @POST("api/fenbevan/transfers/preview")
    suspend fun transferPreview(@Body body: TransferForm): TransferQuote

    /**
     * Preview and confirm are two separate requests with different body types; nothing in this
     * interface links a confirmation to an earlier quote.
     */
    @POST("api/fenbevan/transfers/confirm")
    suspend fun transferConfirm(@Body body: TransferConfirmation): TransferStatus

    @GET("api/fenbevan/transfers/recipient")
    suspend fun transferRecipient(@Query("login") login: String): TransferRecipient

    /**
     * The id is placed in the path and URL-encoded by Retrofit.
     */
    @GET("api/fenbevan/transfers/status/{id}")
    suspend fun transferStatus(@Path("id") id: String): TransferStatus

    // Последний перевод
    @GET("api/fenbevan/transfers/status")
    suspend fun transferLatest(): TransferStatus

    // === Service Centers ===
    @GET("api/service-centers")
    suspend fun getServiceCenters(
        @Query("city") city: String? = null,
        @Query("limit") limit: Int = 100,
        @Query("offset") offset: Int = 0,
    ): ServiceCenterListResponse

    /**
     * The result is a JSON object keyed by string, with a list of counts under each key.
     */
    @GET("api/service-centers/countries")
    suspend fun getCountries(): Map<String, List<CountryCount>>

    @GET("api/service-centers/{id}")
    suspend fun getServiceCenter(@Path("id") id: Int): ServiceCenter

    /**
     * Unlike getServiceCenters, offset comes before limit here, so a positional call such as
     * centerStock(5, 0, 100) means offset 0 and limit 100.
     */
    @GET("api/service-centers/{id}/stock")
    suspend fun centerStock(
        @Path("id") id: Int,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 500,
    ): CenterStockPage

    // === Stock ===
    @GET("api/stock/all")
    suspend fun getStock(
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0,
        @Query("in_stock") inStock: Boolean = false,
        @Query("warehouse") warehouse: String = "total_qty",
        @Query("category_id") categoryId: Int? = null,
        @Query("sort") sort: String = "default",
    ): StockListResponse

    /**
     * Offers no offset, so only the first limit matches can be fetched. Non-null defaults such as
     * in_stock=false are always sent, while a null categoryId is left out.
     */
    @GET("api/stock/search")
    suspend fun searchStock(
        @Query("q") query: String,
        @Query("limit") limit: Int = 50,
        @Query("in_stock") inStock: Boolean = false,
        @Query("warehouse") warehouse: String = "total_qty",
        @Query("category_id") categoryId: Int? = null,
        @Query("sort") sort: String = "default",
    ): StockListResponse

    @GET("api/stock/categories")
    suspend fun getCategories(): List<Category>

    @GET("api/stock/{id}")
    suspend fun getStockItem(@Path("id") id: Int): StockItem

    // === New Arrivals ===
    @GET("api/stock/new-arrivals")
    suspend fun getNewArrivals(@Query("unread_only") unreadOnly: Boolean = true): NewArrivalsResponse

    /**
     * A lighter call than getNewArrivals when only the unread count is needed.
     */
    @GET("api/stock/new-arrivals/count")
    suspend fun getUnreadArrivalsCount(): UnreadCountResponse

    /**
     * Sends no request body; the result only reports status.
     */
    @POST("api/stock/new-arrivals/mark-seen")
    suspend fun markArrivalsSeen(): StatusResponse

    // === Поиск партнёра (по телефону/ФИО) ===
    @GET("api/partner/search")
    suspend fun searchPartners(
        @Query("phone") phone: String? = null,
        @Query("lastname") lastname: String? = null,
        @Query("firstname") firstname: String? = null,
        @Query("limit") limit: Int = 50,
    ): PartnerSearchResponse

    // === Подписка ===
    @GET("api/subscription/status")
    suspend fun subscriptionStatus(): SubscriptionStatus

    /**
     * Posts the receipt as a converted JSON body; the returned request is what the admin list
     * later shows.
     */
    @POST("api/subscription/receipts")
    suspend fun uploadReceipt(@Body receipt: ReceiptUpload): SubscriptionRequest

    @GET("api/subscription/admin/requests")
    suspend fun subscriptionRequests(): SubscriptionAdminList

    /**
     * Returns the raw body without a converter, so the caller must read it and close it, or the
     * connection stays held.
     */
    @GET("api/subscription/admin/requests/{id}/image")
    suspend fun receiptImage(@Path("id") id: Long): ResponseBody

    /**
     * Combines the request id in the path with approval details in the body.
     */
    @POST("api/subscription/admin/requests/{id}/approve")
    suspend fun approveSubscription(
        @Path("id") id: Long,
        @Body approval: SubscriptionApproval,
    ): SubscriptionActivation

    /**
     * Declares no result, so only the status matters, and a failure status throws.
     */
    @POST("api/subscription/admin/requests/{id}/reject")
    suspend fun rejectSubscription(@Path("id") id: Long)

    // === Планер ===
    @GET("api/planner/tasks")
    suspend fun getTasksByMonth(@Query("year") year: Int, @Query("month") month: Int): TaskListResponse

    /**
     * The date is passed through as a plain string; this interface enforces no format.
     */
    @GET("api/planner/tasks/day")
    suspend fun getTasksByDay(@Query("date") date: String): TaskListResponse

    /**
     * JvmSuppressWildcards keeps Kotlin from emitting a wildcard value type, so Retrofit sees a
     * plain map type it can convert; null values are allowed in the map.
     */
    @POST("api/planner/tasks")
    suspend fun createTask(@Body task: Map<String, @JvmSuppressWildcards Any?>): PlannerTask

    /**
     * Only the keys put in the map are sent, so callers can send a partial set of fields.
     */
    @PUT("api/planner/tasks/{id}")
    suspend fun updateTask(@Path("id") id: Int, @Body updates: Map<String, @JvmSuppressWildcards Any?>): PlannerTask

    @DELETE("api/planner/tasks/{id}")
    suspend fun deleteTask(@Path("id") id: Int)

    // === AI советник ===
    @POST("api/ai/chat")
    suspend fun aiChat(@Body request: AiChatRequest): AiChatResponse

    @GET("api/ai/advice")
    suspend fun assistantAdvice(): AssistantAdvice

    // === Тренер ===
    @GET("api/ai/history")
    suspend fun coachHistory(@Query("before_id") beforeId: Long? = null): CoachHistory

    /**
     * Uses the same path as coachHistory, but the DELETE method and no result.
     */
    @DELETE("api/ai/history")
    suspend fun clearCoachHistory()

    @GET("api/ai/settings")
    suspend fun coachSettings(): CoachSettings

    /**
     * Saving takes and returns CoachPreferences, a different type from the CoachSettings that the
     * GET on the same path returns.
     */
    @PUT("api/ai/settings")
    suspend fun coachPreferences(@Body body: CoachPreferences): CoachPreferences

    // Автодополнение города
    @GET("api/cities/suggest")
    suspend fun suggestCity(@Query("q") query: String): CitySuggestResponse
}
