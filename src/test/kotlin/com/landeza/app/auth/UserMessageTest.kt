/*
 * Checks how toUserMessage turns a failure into Spanish text: an IOException gives the offline
 * sentence, an HttpException whose JSON body carries a known code gives that code's sentence, and
 * an unknown code or a body that is not JSON gives back the fallback passed in.
 */
package com.landeza.app.auth

import com.landeza.app.data.model.AppLanguage
import com.landeza.app.data.remote.toUserMessage
import com.landeza.app.ui.AppLanguageState
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** toUserMessage: no connection, a known backend code, and anything else. */
class UserMessageTest {
    private fun http(status: Int, body: String) =
        HttpException(Response.error<Unit>(status, body.toResponseBody("application/json".toMediaType())))

    @Test fun mapsOfflineCodesAndFallback() {
        // The language is global state, so it is set before any message is read.
        AppLanguageState.set(AppLanguage.ES)
        assertEquals("Sin conexión. Revisa tu internet e inténtalo de nuevo.", IOException("down").toUserMessage("fb"))
        assertEquals("La contraseña no es correcta.", http(401, """{"error":"x","code":"WRONG_PASSWORD"}""").toUserMessage("fb"))
        assertEquals("fb", http(400, """{"error":"x","code":"NOPE"}""").toUserMessage("fb"))
        assertEquals("fb", http(500, "not json").toUserMessage("fb"))
    }
}
