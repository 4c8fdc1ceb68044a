package com.landeza.app.ui.screens.budgets

import android.content.Context

/**
 * Small on-device memory of the Planes screen: the last open tab (0 budgets, 1 goals, 2 loans,
 * 3 fixed) and the wallet last used to pay into a goal.
 */
object PlanesPrefs {
    private fun prefs(context: Context) =
        context.getSharedPreferences("landeza_planes", Context.MODE_PRIVATE)

    fun tab(context: Context): Int = prefs(context).getInt("tab", 0)

    fun setTab(context: Context, tab: Int) {
        prefs(context).edit().putInt("tab", tab).apply()
    }

    fun payWallet(context: Context): String? = prefs(context).getString("pay_wallet", null)

    fun setPayWallet(context: Context, walletId: String) {
        prefs(context).edit().putString("pay_wallet", walletId).apply()
    }
}
