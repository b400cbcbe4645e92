/*
 * Checks the messages SpeedstarApi gives on failure. The first test uses the shared server. The
 * second swaps in the scripted server and plays a table of replies: each row sets a status and
 * body, makes one call, and expects the exact message of the thrown exception. The table ends with
 * a well-formed login that succeeds.
 */
package com.ixrono.connect

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedstarApiTest {
    private val api get() = SpeedstarApi(app)

    /**
     * Gives the message of whatever the call throws, or null when it succeeds.
     */
    private fun failure(call: suspend SpeedstarApi.() -> Any?): String? =
        runCatching { runBlocking { api.call() } }.exceptionOrNull()?.message

    @Before fun setUp() { freshApp() }

    @Test fun standInErrors() {
        // The shared server looks up the email exactly as stored. Login still succeeds with this
        // padded, mixed-case address, so the client must send it trimmed and in lower case.
        AuthStore(app).save(runBlocking { api.login("  Agent@Speedstar.EXAMPLE ", PASSWORD) })
        // No payment has this id, so the server's 404 detail text is what the caller sees.
        assertEquals("Payment not found", failure { accessPassPaymentStatus(987_654L) })
    }

    @Test fun scriptedReplies() = withScriptedServer { script ->
        assertEquals("Enter a valid Speedstar email address", failure { login("agent@", PASSWORD) })
        assertEquals("Log in to Speedstar again", failure { devices() })
        // Both failures above come before any request: an invalid email and a call with no stored
        // token both stop in the client.
        assertEquals(0, script.hits.get())
        // Any token will do here, because the scripted server ignores it. Its only job is to let
        // the calls below be sent.
        AuthStore(app).save("x")
        val user = """"user":{"id":1,"email":"$EMAIL"}"""
        val tx = Transaction("t", "MPESA:ABC", "ABC", "MPESA", "body", 100L, true, null, null, null, 1L, deviceId = "d1")
        listOf<Triple<Pair<Int, String>, suspend SpeedstarApi.() -> Any?, String>>(
            Triple(403 to """{"detail":"no"}""", { login(EMAIL, PASSWORD) }, "Access denied"),
            Triple(429 to "", { login(EMAIL, PASSWORD) }, "Too many attempts. Please try again later"),
            Triple(503 to """{"detail":"down"}""", { devices() }, "Speedstar server is temporarily unavailable"),
            Triple(400 to """{"detail":"Bad phone"}""", { requestAccessPass("DAILY", "0712345678") }, "Bad phone"),
            Triple(422 to "not json", { login(EMAIL, PASSWORD) }, "Invalid information"),
            Triple(418 to "", { devices() }, "Speedstar server HTTP 418"),
            Triple(200 to "", { devices() }, "Speedstar server returned no JSON response"),
            Triple(200 to """{"success":false,"token":"t",$user}""", { login(EMAIL, PASSWORD) }, "Login failed"),
            Triple(200 to """{"success":true,$user}""", { login(EMAIL, PASSWORD) }, "Server did not return an authentication token"),
            Triple(200 to """{"success":true,"token":"t"}""", { login(EMAIL, PASSWORD) }, "Server did not return user information"),
            Triple(200 to """{"success":true,"paymentId":5,"status":"PAID"}""", { accessPassPaymentStatus(5) },
                "Unknown payment status; do not assume payment succeeded"),
            Triple(200 to """{"acknowledged":true}""", { send(tx) }, "Server acknowledged without receipt_id"),
        ).forEach { (reply, call, expected) ->
            script.reply(reply.first, reply.second)
            // The assertion message names the row's status and body, so a failure shows which
            // reply broke.
            assertEquals("${reply.first} ${reply.second}", expected, failure(call))
        }
        script.reply(200, """{"success":true,"token":"t",$user}""")
        // A reply with success, token and user is returned as just the token.
        assertEquals("t", runBlocking { api.login(EMAIL, PASSWORD) })
    }
}
