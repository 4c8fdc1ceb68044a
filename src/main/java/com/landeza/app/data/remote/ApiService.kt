/*
 * Retrofit endpoints for the signed-in user's data, reached through the ApiClient Retrofit
 * instance, which attaches the bearer token and retries once after a token refresh on 401. Calls
 * returning a DTO or Unit throw HttpException on a non-2xx status, which is how callers such as
 * BudgetRepository detect 409. Bodies are encoded with encodeDefaults on and explicitNulls off, so
 * default values are sent and null fields are left out. Budgets and goals are updated with PUT and
 * the full request, while accounts, categories and series use PATCH.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** The signed-in user's backend; paths are relative to the base URL. "account" means wallet. */
interface ApiService {
    @GET("me") suspend fun me(): MeResponse
    /**
     * Answers with the updated user, so callers need not refetch me.
     */
    @PATCH("me") suspend fun updateMe(@Body body: UpdateMeRequest): MeResponse
    /** A first password (no current one) needs currentPassword null. 401 = wrong current password. */
    @POST("me/password") suspend fun changePassword(@Body body: ChangePasswordRequest)
    @POST("me/reset") suspend fun resetData(@Body body: PasswordConfirmRequest)
    @POST("me/delete") suspend fun deleteMe(@Body body: PasswordConfirmRequest)

    @GET("accounts") suspend fun getAccounts(): List<AccountDto>
    @POST("accounts") suspend fun createAccount(@Body body: CreateAccountRequest): AccountDto
    @PATCH("accounts/{id}") suspend fun updateAccount(@Path("id") id: String, @Body body: UpdateAccountRequest): AccountDto
    @DELETE("accounts/{id}") suspend fun deleteAccount(@Path("id") id: String)

    @GET("transactions") suspend fun getTransactions(): List<TransactionDto>
    /**
     * The same DTO is the body of create and update, and with encodeDefaults on even the empty
     * default id is sent.
     */
    @POST("transactions") suspend fun createTransaction(@Body body: TransactionDto): TransactionDto
    @PATCH("transactions/{id}") suspend fun updateTransaction(@Path("id") id: String, @Body body: TransactionDto): TransactionDto
    /** wholeSeries also deletes the recurring series the transaction belongs to. */
    @DELETE("transactions/{id}") suspend fun deleteTransaction(@Path("id") id: String, @Query("wholeSeries") wholeSeries: Boolean)
    @POST("transactions/{id}/attachment") suspend fun attach(@Path("id") id: String, @Body body: AttachmentRequest): TransactionDto
    @DELETE("transactions/{id}/attachment") suspend fun removeAttachment(@Path("id") id: String)
    /**
     * Returns the raw body undecoded by the JSON converter, and the caller has to close it.
     */
    @GET("transactions/{id}/attachment") suspend fun getAttachment(@Path("id") id: String): okhttp3.ResponseBody
    /** Records a repayment of the loan [id]; returns the repayment. */
    @POST("transactions/{id}/settle") suspend fun settleLoan(@Path("id") id: String, @Body body: SettleLoanRequest): TransactionDto

    @GET("categories") suspend fun getCategories(): List<CategoryDto>
    @POST("categories") suspend fun createCategory(@Body body: CreateCategoryRequest): CategoryDto
    @PATCH("categories/{id}") suspend fun updateCategory(@Path("id") id: String, @Body body: UpdateCategoryRequest): CategoryDto
    @DELETE("categories/{id}") suspend fun deleteCategory(@Path("id") id: String)

    @GET("currencies") suspend fun getCurrencies(): List<CurrencyDto>
    @POST("currencies") suspend fun addCurrency(@Body body: CurrencyRequest): CurrencyDto
    @DELETE("currencies/{code}") suspend fun removeCurrency(@Path("code") code: String)
    @PUT("currencies/principal") suspend fun setPrincipalCurrency(@Body body: CurrencyRequest)

    @GET("budgets") suspend fun getBudgets(): List<BudgetDto>
    @POST("budgets") suspend fun createBudget(@Body body: BudgetRequest): BudgetDto
    @PUT("budgets/{id}") suspend fun updateBudget(@Path("id") id: String, @Body body: BudgetRequest): BudgetDto
    @DELETE("budgets/{id}") suspend fun deleteBudget(@Path("id") id: String)

    @GET("goals") suspend fun getGoals(): List<GoalDto>
    @POST("goals") suspend fun createGoal(@Body body: GoalRequest): GoalDto
    @PUT("goals/{id}") suspend fun updateGoal(@Path("id") id: String, @Body body: GoalRequest): GoalDto
    @HTTP(method = "DELETE", path = "goals/{id}", hasBody = true)
    suspend fun deleteGoal(@Path("id") id: String, @Body body: DeleteGoalRequest)
    /** 422 with code GOAL_EXCEEDS and `remaining` when the amount passes what is left. */
    @POST("goals/{id}/contribute") suspend fun contributeGoal(@Path("id") id: String, @Body body: GoalContributeRequest): GoalDto

    @GET("recurring") suspend fun getRecurringSeries(): List<RecurringSeriesDto>
    /**
     * Create and edit take a raw JsonObject, so the keys sent are exactly those the caller builds.
     */
    @POST("recurring") suspend fun createRecurringSeries(@Body body: JsonObject): RecurringSeriesDto
    @PUT("recurring/{id}") suspend fun editRecurringSeries(@Path("id") id: String, @Body body: JsonObject): RecurringSeriesDto
    /**
     * Since null fields are not encoded, only the fields set in the request reach the backend.
     */
    @PATCH("recurring/{id}") suspend fun updateRecurringSeries(@Path("id") id: String, @Body body: UpdateRecurringSeriesRequest): RecurringSeriesDto
    @DELETE("recurring/{id}") suspend fun deleteRecurringSeries(@Path("id") id: String)
    @POST("recurring/{id}/confirm")
    suspend fun confirmRecurringOccurrence(@Path("id") id: String, @Body body: ConfirmRecurringOccurrenceRequest): ConfirmRecurringOccurrenceResponse
    @POST("recurring/{id}/skip") suspend fun skipRecurringOccurrence(@Path("id") id: String): RecurringSeriesDto

    /**
     * date is passed as the query string as given.
     */
    @GET("fixed/summary") suspend fun getFixedSummary(@Query("date") date: String): FixedSummaryDto

    /**
     * months sets the report window, and the other two report calls take it the same way.
     */
    @GET("reports/totals") suspend fun getReportTotals(@Query("months") months: Int): ReportTotalsDto
    @GET("reports/months") suspend fun getReportMonths(@Query("months") months: Int): List<MonthSummaryDto>
    @GET("reports/changes") suspend fun getReportChanges(@Query("months") months: Int): ReportChangesDto

    /**
     * Returns Response<Unit>, so a failed status comes back as a value to inspect instead of a
     * thrown HttpException.
     */
    @POST("push-tokens") suspend fun registerPushToken(@Body body: PushTokenRequest): Response<Unit>
    /** 404 when the barcode is unknown. */
    @GET("products/{barcode}") suspend fun getProduct(@Path("barcode") barcode: String): ProductDto
}
