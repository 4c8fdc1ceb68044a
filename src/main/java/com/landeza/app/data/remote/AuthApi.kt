package com.landeza.app.data.remote

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Session calls; they carry no access token and a 401 here never triggers a refresh. [refresh]
 * is a [Call] so the authenticator can run it synchronously; suspend callers use `retrofit2.await`.
 */
interface AuthApi {
    @POST("auth/login") suspend fun login(@Body body: LoginRequest): SessionResponse
    @POST("auth/register") suspend fun register(@Body body: RegisterRequest): SessionResponse
    @POST("auth/google") suspend fun google(@Body body: GoogleLoginRequest): SessionResponse
    @POST("auth/refresh") fun refresh(@Body body: RefreshRequest): Call<SessionResponse>
    @POST("auth/logout") suspend fun logout(@Body body: RefreshRequest)
    @POST("auth/forgot-password") suspend fun forgotPassword(@Body body: ForgotPasswordRequest)
    @POST("auth/reset-password") suspend fun resetPassword(@Body body: ResetPasswordRequest)
}
