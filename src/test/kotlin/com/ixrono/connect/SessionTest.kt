/*
 * Two Robolectric suites on the user session. LoginTest starts with no stored token and checks the
 * login form against the shared server, that a token is saved only on a correct password, and that
 * the token survives recreating the activity. ShellTest starts logged in and checks that logging
 * out needs confirmation, stops forwarding and cancels its work while keeping queued rows, and
 * that each drawer entry opens its screen.
 */
package com.ixrono.connect

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * With loggedIn = false, freshApp saves no token, so the app opens on the login entry screen.
     */
    @get:Rule val rules = appRule(compose, loggedIn = false)

    @Test fun launchShowsLoginThenLogsInAgainstTheServer() {
        // The first LOG IN tap opens the credentials form. Later taps submit it.
        compose.onNodeWithText("LOG IN").performClick()
        compose.onNodeWithText("Enter your existing Speedstar email and password").assertExists()
        compose.onNodeWithText("Email").performTextInput(EMAIL)
        // With a wrong password the server answers 401. The app shows the session message and
        // stores no token.
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("LOG IN").performClick()
        compose.waitForText("Session expired. Log in to Speedstar again")
        assertNull(AuthStore(app).token())

        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput(PASSWORD)
        compose.onNodeWithText("LOG IN").performClick()
        compose.waitForText("Dashboard")
        assertNotNull(AuthStore(app).token())
        // A restart reads the stored token back and opens the shell, not the login screen.
        compose.activityRule.scenario.recreate()
        // "Quick access" is Dashboard text, so after recreation the app skips login and opens the
        // shell.
        compose.waitForText("Quick access")
        compose.onNodeWithText("LOG IN").assertDoesNotExist()
    }
}

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = appRule(compose)

    private fun open(item: String) {
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
    }

    @Test fun logOutAfterConfirmationStopsForwardingAndKeepsTheQueue() {
        runBlocking { dao.insert(tx("QUEUED0001")) }
        // The state change runs on the UI thread. It must report success so that the logout below
        // has running forwarding to stop.
        compose.runOnUiThread { assertTrue(ForwardingControl.setState(app, ProcessingState.RUNNING)) }
        open("Log out")
        // CANCEL closes the dialog without logging out, so the token is still there.
        compose.onNodeWithText("CANCEL").performClick()
        assertNotNull(AuthStore(app).token())
        open("Log out")
        compose.onNodeWithText("LOG OUT").performClick()
        compose.waitForText("LOG IN")
        compose.onNodeWithText("Logged out. Locally queued messages are retained for your next login.").assertExists()
        assertNull(AuthStore(app).token())
        assertEquals(ProcessingState.STOPPED, ForwardingControl.state(app))
        // Every run of the unique forwarding work is cancelled, not only the newest one.
        assertTrue(forwardingWork().all { it.state == androidx.work.WorkInfo.State.CANCELLED })
        // The PENDING row queued before logout is still unresolved in the database.
        assertEquals(listOf("QUEUED0001"), runBlocking { dao.unresolved() }.map { it.id })
    }

    @Test fun drawerOpensEachScreenAndTheNoticeBannerDismisses() {
        // Maps each drawer entry to a text only its screen shows. Dashboard comes last, so the
        // loop ends back on the first screen.
        mapOf(
            "My QR / Devices" to "Connect your Speedstar devices",
            "My offers" to "No offers yet. Add one with its M-PESA price and device.",
            "Transactions" to "0 captured, newest first",
            "Access pass" to "Choose a package, then enter the M-PESA number that will pay.",
            "Settings" to "Unmatched payments",
            "Dashboard" to "Quick access",
        ).forEach { (item, content) ->
            open(item)
            compose.onNodeWithText(content).assertExists()
        }
        open("Settings")
        // Choosing IGNORE raises a notice banner, which the Dismiss control then removes.
        compose.onNodeWithText("IGNORE (keep on this phone)").performClick()
        compose.onNodeWithText("Unmatched transactions will be kept locally, not forwarded").assertExists()
        compose.onNodeWithContentDescription("Dismiss").performClick()
        compose.onNodeWithText("Unmatched transactions will be kept locally, not forwarded").assertDoesNotExist()
    }
}
