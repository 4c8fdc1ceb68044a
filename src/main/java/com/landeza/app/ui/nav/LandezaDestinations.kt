package com.landeza.app.ui.nav

/** All navigation routes of the app. */
object LandezaDestinations {
    /**
     * The start destination; the route strings below are matched exactly, so renaming one breaks
     * the NavHost entry registered under it.
     */
    const val SPLASH = "splash"

    // Auth routes.
    const val LOGIN = "login"
    const val REGISTER = "register"

    // Forgot-password flow.
    const val FORGOT_PASSWORD = "forgot_password"
    const val RESET_PASSWORD = "reset_password"

    const val FIRST_RUN = "first_run"

    // Main routes.
    const val HOME = "home"
    const val TRANSACTIONS = "transactions"
    const val ADD_TRANSACTION = "add_transaction"

    const val REPORTS = "reports"

    const val RECURRING = "recurring"

    const val SCANNER = "scanner"

    const val CURRENCIES = "currencies"

    const val WALLETS = "wallets"

    // Budgets, reached with a `tab` and an optional `side` query argument.
    const val BUDGETS = "budgets"

    /** Route pattern with its `tab` and `side` query arguments, as registered in the NavHost. */
    const val BUDGETS_ROUTE = "budgets?tab={tab}&side={side}"

    /**
     * Builds the Budgets route for the given [tab].
     *
     * `side`, when set, is appended as the `side` query argument; null keeps the plain tab route.
     */
    fun budgets(tab: Int, side: String? = null): String =
        "$BUDGETS?tab=$tab" + if (side != null) "&side=$side" else ""

    /** Transaction details. */
    const val TRANSACTION_DETAIL = "transaction_detail/{id}"

    /** Edits an existing transaction. */
    const val EDIT_TRANSACTION = "edit_transaction/{id}"
    const val PROFILE = "profile"
    const val SETTINGS = "settings"

    /** Secondary settings routes. */
    const val SETTINGS_PASSWORD = "settings_password"
    const val SETTINGS_DELETE = "settings_delete"
    const val SETTINGS_RESET = "settings_reset"

    /**
     * The `income` argument is always written, so the default gives "categories?income=false" and
     * income gives "categories?income=true".
     */
    fun categories(income: Boolean = false): String = "categories?income=$income"

    /**
     * Fills the `{id}` of TRANSACTION_DETAIL unescaped: id "42" gives "transaction_detail/42".
     */
    fun transactionDetail(id: String): String = "transaction_detail/$id"

    /**
     * Must keep the same prefix as EDIT_TRANSACTION, as only `{id}` is replaced.
     */
    fun editTransaction(id: String): String = "edit_transaction/$id"

    /** Edits a recurring series. */
    const val EDIT_SERIES = "edit_series/{id}"

    /**
     * Mirrors EDIT_SERIES; id "7" gives "edit_series/7".
     */
    fun editSeries(id: String): String = "edit_series/$id"
}
