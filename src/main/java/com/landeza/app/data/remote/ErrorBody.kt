package com.landeza.app.data.remote

import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Every field defaults to null, so a body missing any key still decodes.
 */
@Serializable
private data class ErrorBody(
    val error: String? = null,
    val code: String? = null,
    val remaining: Double? = null,
)

private val errorJson = Json { ignoreUnknownKeys = true }

/** The error codes the backend sends, each shown through the StringKey named API_<code>. */
private val codeKeys = listOf(
    StringKey.API_EMAIL_TAKEN, StringKey.API_EMAIL_TAKEN_GOOGLE, StringKey.API_WRONG_PASSWORD,
    StringKey.API_SAME_PASSWORD, StringKey.API_PASSWORD_FIRST_EMAIL, StringKey.API_PASSWORD_FIRST_DELETE,
    StringKey.API_GUEST, StringKey.API_GOAL_EXCEEDS,
)

/** The error body of an HTTP failure; the body can be read once, so later calls get null. */
private fun Throwable.errorBody(): ErrorBody? = (this as? HttpException)?.response()?.errorBody()
    ?.let { body -> runCatching { errorJson.decodeFromString(ErrorBody.serializer(), body.string()) }.getOrNull() }

/** No connection gives API_OFFLINE, a known backend code its API_* text, anything else [fallback]. */
fun Throwable.toUserMessage(fallback: String): String {
    if (this is IOException) return tr(StringKey.API_OFFLINE)
    val code = errorBody()?.code ?: return fallback
    return codeKeys.firstOrNull { it.name == "API_$code" }?.let { tr(it) } ?: fallback
}

fun Throwable.isUnauthorized(): Boolean = this is HttpException && code() == 401

/** A goal contribution larger than what the goal still lacks. */
class GoalExceedsRemaining(val remaining: Double) : Exception()

/** [GoalExceedsRemaining] when the backend refused with GOAL_EXCEEDS, else this. */
fun Throwable.asGoalExceeds(): Throwable =
    errorBody()?.takeIf { it.code == "GOAL_EXCEEDS" }?.let { GoalExceedsRemaining(it.remaining ?: 0.0) } ?: this
