package com.landeza.app.auth

import androidx.compose.ui.test.onNodeWithText
import com.landeza.app.AppTest
import org.junit.Test

class AuthFlowsTest : AppTest() {
    override fun prepare() { signUp() }

    @Test fun savedSessionGoesHome() {
        waitForText("SALDO TOTAL")
    }
}
