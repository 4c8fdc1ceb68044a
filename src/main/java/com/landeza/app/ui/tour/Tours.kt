/*
 * Defines every guide as an ordered list of steps and maps a route to its guide. Each step's
 * target is an id that a screen must register through tourTarget; TourHost looks those ids up and
 * falls back to a centered bubble when one is missing. A tour's id is what ends up in guidesSeen,
 * so renaming an id shows that guide again to users who already saw it. The budgets route holds
 * two guides, chosen by planesFixedTab, and each is marked seen separately.
 */
package com.landeza.app.ui.tour

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.StringKey.*

/** One step of a guide: the target it points at (null = no highlight) and its texts. */
class TourStep(val target: String?, val title: StringKey, val body: StringKey)

/** A guide; [id] is what UserPreferences.guidesSeen stores once it has been shown. */
class Tour(val id: String, val steps: List<TourStep>)

/** The guides, one per main route. */
object Tours {
    /** Set by PlanesScreen while its fixed-expenses tab is open: the budgets route then shows FIX. */
    var planesFixedTab by mutableStateOf(false)

    // The first step has no target, so it appears as a centered introduction before the steps that
    // point at home screen elements.
    val WELCOME = Tour("welcome", listOf(
        TourStep(null, TOUR_WELCOME_INTRO_TITLE, TOUR_WELCOME_INTRO_BODY),
        TourStep("welcome.balance", TOUR_WELCOME_BALANCE_TITLE, TOUR_WELCOME_BALANCE_BODY),
        TourStep("welcome.wallets", TOUR_WELCOME_WALLETS_TITLE, TOUR_WELCOME_WALLETS_BODY),
        TourStep("welcome.month", TOUR_WELCOME_MONTH_TITLE, TOUR_WELCOME_MONTH_BODY),
        TourStep("welcome.alerts", TOUR_WELCOME_ALERTS_TITLE, TOUR_WELCOME_ALERTS_BODY),
        TourStep("welcome.add", TOUR_WELCOME_ADD_TITLE, TOUR_WELCOME_ADD_BODY),
        TourStep("welcome.nav", TOUR_WELCOME_NAV_TITLE, TOUR_WELCOME_NAV_BODY),
    ))
    // Steps run in list order; the ids must match the tourTarget ids used on the transactions
    // screen.
    val MOV = Tour("mov", listOf(
        TourStep("mov.search", TOUR_MOV_SEARCH_TITLE, TOUR_MOV_SEARCH_BODY),
        TourStep("mov.filters", TOUR_MOV_FILTERS_TITLE, TOUR_MOV_FILTERS_BODY),
        TourStep("mov.scheduled", TOUR_MOV_SCHEDULED_TITLE, TOUR_MOV_SCHEDULED_BODY),
        TourStep("mov.row", TOUR_MOV_ROW_TITLE, TOUR_MOV_ROW_BODY),
    ))
    // Shown on the budgets route only while planesFixedTab is false.
    val PLANES = Tour("planes", listOf(
        TourStep("planes.tabs", TOUR_PLANES_TABS_TITLE, TOUR_PLANES_TABS_BODY),
        TourStep("planes.create", TOUR_PLANES_CREATE_TITLE, TOUR_PLANES_CREATE_BODY),
        TourStep("planes.card", TOUR_PLANES_CARD_TITLE, TOUR_PLANES_CARD_BODY),
    ))
    // Shown on the budgets route while planesFixedTab is true; because that flag is snapshot
    // state, flipping it during composition recomposes TourHost with this guide.
    val FIX = Tour("fix", listOf(
        TourStep("fix.free", TOUR_FIX_FREE_TITLE, TOUR_FIX_FREE_BODY),
        TourStep("fix.income", TOUR_FIX_INCOME_TITLE, TOUR_FIX_INCOME_BODY),
        TourStep("fix.create", TOUR_FIX_CREATE_TITLE, TOUR_FIX_CREATE_BODY),
        TourStep("fix.item", TOUR_FIX_ITEM_TITLE, TOUR_FIX_ITEM_BODY),
    ))
    // Guide for the reports route.
    val REP = Tour("rep", listOf(
        TourStep("rep.range", TOUR_REP_RANGE_TITLE, TOUR_REP_RANGE_BODY),
        TourStep("rep.totals", TOUR_REP_TOTALS_TITLE, TOUR_REP_TOTALS_BODY),
        TourStep("rep.breakdown", TOUR_REP_BREAKDOWN_TITLE, TOUR_REP_BREAKDOWN_BODY),
    ))
    // Guide for the wallets route.
    val WAL = Tour("wal", listOf(
        TourStep("wal.total", TOUR_WAL_TOTAL_TITLE, TOUR_WAL_TOTAL_BODY),
        TourStep("wal.card", TOUR_WAL_CARD_TITLE, TOUR_WAL_CARD_BODY),
        TourStep("wal.add", TOUR_WAL_ADD_TITLE, TOUR_WAL_ADD_BODY),
    ))
    // Guide for the add_transaction route, which matches even when that route carries query
    // arguments.
    val NM = Tour("nm", listOf(
        TourStep("nm.type", TOUR_NM_TYPE_TITLE, TOUR_NM_TYPE_BODY),
        TourStep("nm.amount", TOUR_NM_AMOUNT_TITLE, TOUR_NM_AMOUNT_BODY),
        TourStep("nm.category", TOUR_NM_CATEGORY_TITLE, TOUR_NM_CATEGORY_BODY),
        TourStep("nm.more", TOUR_NM_MORE_TITLE, TOUR_NM_MORE_BODY),
    ))

    /** The guide of a route pattern (query arguments ignored), or null when it has none. */
    fun forRoute(route: String?): Tour? = when (route?.substringBefore('?')) {
        "home" -> WELCOME
        "transactions" -> MOV
        "budgets" -> if (planesFixedTab) FIX else PLANES
        "reports" -> REP
        "wallets" -> WAL
        "add_transaction" -> NM
        else -> null
    }
}
