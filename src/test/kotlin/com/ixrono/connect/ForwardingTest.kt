/*
 * Robolectric tests of forwarding control and ForwardWorker. ControlTest drives MainActivity
 * through Compose long-press actions. It checks that each state is persisted by ForwardingControl,
 * that forwarding work is enqueued on RUNNING and cancelled on PAUSED, and that the overlay
 * service shows the state only while the activity is in the background. ForwardWorkerTest runs the
 * worker under the WorkManager test driver against the test server. It checks that rows are sent
 * only when forwarding is RUNNING and the pass is paid, and that a send without acknowledgement is
 * counted and retried.
 */
package com.ixrono.connect

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ControlTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = appRule(compose)

    /**
     * Controls are found by the accessibility label of their long-click action rather than by
     * visible text. The node is scrolled into view first only on the dashboard.
     */
    private fun longPress(label: String, onDashboard: Boolean = true) = compose.onNode(
        SemanticsMatcher(label) { it.config.getOrElseNullable(SemanticsActions.OnLongClick) { null }?.label == label },
    ).apply { if (onDashboard) performScrollTo() }.performTouchInput { longClick() }

    @Test fun runPauseStopIsSavedAndSchedulesOrCancelsTheWorker() {
        ForwardWorker.cancelForwarding(app)
        longPress("Long-press to start forwarding")
        assertEquals(ProcessingState.RUNNING, ForwardingControl.state(app))
        compose.onNodeWithText("Forwarding RUNNING. Internet and active access pass required.").assertExists()
        // After RUNNING, at least one forwarding job waits enqueued; after PAUSED, every job must
        // be CANCELLED.
        assertTrue(forwardingWork().any { it.state == WorkInfo.State.ENQUEUED })
        longPress("Long-press to pause forwarding")
        assertEquals(ProcessingState.PAUSED, ForwardingControl.state(app))
        assertTrue(forwardingWork().all { it.state == WorkInfo.State.CANCELLED })
        longPress("Long-press to stop forwarding")
        assertEquals(ProcessingState.STOPPED, ForwardingControl.state(app))
        compose.onNodeWithText("Forwarding STOPPED. Incoming M-PESA messages still save offline.").assertExists()
    }

    @Test fun theOverlayControlShowsWhileTheAppIsHidden() {
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(FloatingOverlayService::class.java).create()
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        // While the activity is resumed, the overlay label is absent. Dropping back to STARTED, as
        // when the app is hidden, makes it appear, and RESUMED hides it again.
        compose.onNodeWithText("STOPPED").assertDoesNotExist()
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.onNodeWithText("STOPPED").assertExists()
        // The overlay's own control changes the persisted state, and the overlay text then follows
        // it.
        longPress("Long-press to start forwarding", onDashboard = false)
        assertEquals(ProcessingState.RUNNING, ForwardingControl.state(app))
        compose.onNodeWithText("RUNNING").assertExists()
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("RUNNING").assertDoesNotExist()
        service.destroy()
    }
}

@RunWith(RobolectricTestRunner::class)
class ForwardWorkerTest {
    /**
     * Schedules the worker, has the test driver meet its constraints, then waits for that run to
     * finish. single() requires exactly one unfinished forwarding job.
     */
    private fun forward() {
        ForwardWorker.schedule(app)
        val id = forwardingWork().single { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        eventually { forwardingWork().single { it.id == id }.state.isFinished }
    }

    @Test fun sendsRoutedRowsOnlyWhileRunningWithAnActivePass() {
        freshApp(loggedIn = true)
        val till = pairDevice("Till 9")
        runBlocking {
            // One row routed to the paired till and one UNMATCHED row; only the routed one is
            // expected to reach the server.
            dao.insert(tx("FWD0000001", deviceId = till))
            dao.insert(tx("LOCAL00009", status = "UNMATCHED"))
        }
        ForwardingControl.setState(app, ProcessingState.RUNNING)
        forward()
        // RUNNING but with no paid pass yet, so nothing is sent.
        assertTrue(server.transactions.isEmpty())
        // Only the test marks the stand-in's payment paid.
        val payment = runBlocking { SpeedstarApi(app).requestAccessPass("DAILY", "0712345678") }
        // Marking the server-side payment SUCCESS is what makes the pass active for the runs that
        // follow.
        server.payments.getValue(payment.paymentId).status = "SUCCESS"
        ForwardingControl.setState(app, ProcessingState.PAUSED)
        forward()
        // The pass is paid but forwarding is PAUSED, so nothing is sent.
        assertTrue(server.transactions.isEmpty())
        ForwardingControl.setState(app, ProcessingState.RUNNING)
        forward()
        // The server keys transactions by "MPESA:" plus the code, the same dedupe id form that
        // MpesaParser builds.
        val received = server.transactions.getValue("MPESA:FWD0000001")
        assertEquals(listOf(till, "body FWD0000001"), listOf(received.getString("destination_device_id"), received.getString("sms_body")))
        assertEquals(1, server.transactions.size)
        val row = runBlocking { dao.recentTransactions().first() }.single { it.id == "FWD0000001" }
        // After a successful send, the row becomes SENT and keeps the receipt id the server
        // returned.
        assertEquals(listOf("SENT", received.getString("receipt_id")), listOf(row.status, row.receiptId))
    }

    @Test fun aRefusedSendCountsTheAttemptAndRetries() {
        freshApp(loggedIn = true)
        runBlocking { dao.insert(tx("FWD0000002", deviceId = "till-2")) }
        ForwardingControl.setState(app, ProcessingState.RUNNING)
        val result = withScriptedServer { script ->
            script.reply(200, """{"success":true,"active":true,"expires_at":"2099-01-01T00:00:00Z","acknowledged":false}""")
            // Calls doWork on a directly built worker, bypassing scheduling and constraints.
            runBlocking { TestListenableWorkerBuilder<ForwardWorker>(app).build().doWork() }
        }
        assertEquals(ListenableWorker.Result.retry(), result)
        val row = runBlocking { dao.routedPending() }.single()
        // The failure records one attempt and the error text, and the row stays in routedPending
        // for the retry.
        assertEquals(listOf(1, "Server did not acknowledge durable transaction receipt"), listOf(row.attempts, row.lastError))
    }
}
