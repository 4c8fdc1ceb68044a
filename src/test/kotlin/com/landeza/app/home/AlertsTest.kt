/*
 * Drives the alert paths against one seeded account. An overdue monthly series and a food budget
 * past its limit must show on home and be posted once by the background worker, and push messages
 * are filtered by their type. prepare grants the notification permission before seeding. posted()
 * reads titles from Robolectric's shadow of the notification manager, which each test checks after
 * its own calls.
 */
package com.landeza.app.home

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import com.landeza.app.AppTest
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.notifications.AlertNotificationWorker
import com.landeza.app.data.notifications.PushMessagingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AlertsTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private fun posted() = shadowOf(manager).allNotifications.map { it.extras.getString(NotificationCompat.EXTRA_TITLE) }

    override fun prepare() {
        signUp()
        // Notifications are granted up front so the tests below can see what gets posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val cash = wallet("Efectivo", 500_000.0)
        seed {
            // Starting three days ago makes this 90,000 monthly payment overdue today.
            series(cash, "Internet", 90_000.0, day(-3))
            budget("exp.food", 100_000.0)
            // 120,000 spent against a 100,000 limit puts the budget at 120%, the figure the home
            // test waits for.
            tx(cash, 120_000.0, TransactionType.EXPENSE, "exp.food", "Mercado")
        }
    }

    @Test fun overdueSeriesAndOverBudgetAlertOnHome() {
        waitForText("Internet · $90.000")
        waitForText("Alimentación lleva 120% del límite")
        opens("Pago programado vencido", "Nuevo programado")
        opens("Presupuesto al límite", "Nuevo presupuesto")
    }

    @Test fun workerPostsEachAlertOnce() {
        waitForText("Pago programado vencido")
        // doWork is called directly on a worker built for the test application, outside any
        // scheduling.
        runBlocking { TestListenableWorkerBuilder<AlertNotificationWorker>(app).build().doWork() }
        assertEquals(setOf("Pago programado vencido", "Presupuesto al límite"), posted().toSet())
        assertEquals(2, posted().size)
        // After the shown notifications are cleared, a second run must post nothing, so what
        // counts as already posted is not read back from the manager.
        manager.cancelAll()
        runBlocking { TestListenableWorkerBuilder<AlertNotificationWorker>(app).build().doWork() }
        assertEquals(emptyList<String>(), posted())
    }

    @Test fun pushAlertIsPostedAndUnknownTypeIsNot() {
        val service = Robolectric.buildService(PushMessagingService::class.java).create().get()
        fun push(type: String, id: String, title: String) = service.onMessageReceived(RemoteMessage.Builder("1@fcm.googleapis.com")
            .addData("type", type).addData("alertId", id).addData("title", title).addData("body", "Luz · $80.000").build())
        // A data message whose type is not "alert" must post nothing.
        push("promo", "p-1", "Oferta")
        assertEquals(emptyList<String>(), posted())
        push("alert", "a-1", "Pago programado para hoy")
        assertEquals(listOf("Pago programado para hoy"), posted())
        // Alert pushes are posted on the "alerts" channel.
        assertEquals("alerts", shadowOf(manager).allNotifications[0].channelId)
    }
}
