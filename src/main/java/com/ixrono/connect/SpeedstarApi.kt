/*
 * Wraps a JSON-over-HTTPS server API for an Android app: login, listing paired destinations,
 * creating a pairing QR payload, buying and polling an access pass by M-PESA STK push, reading the
 * active pass expiry, and forwarding transactions. Every public method is a suspend function that
 * switches to Dispatchers.IO and calls the private request helper. That helper sets the headers,
 * adds a bearer token read from AuthStore unless auth is false, and turns a non-2xx status into an
 * IllegalStateException with a user-facing message. Each public method then checks the returned
 * JSONObject and throws when a required field is missing. login returns its token without storing
 * it, and request reads the token from AuthStore, so authenticated calls need a token already
 * saved there.
 */
package com.ixrono.connect

import android.content.Context
import android.util.Patterns
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SpeedstarApi(private val context: Context) {
    // Fixed production endpoint.
    private val base = "https://api.relay-service.example/"

    /**
     * Builds the URL by trimming trailing slashes from base and appending path, so path must begin
     * with "/": the base plus "/api/auth/login" joins with exactly one slash. Returns the parsed
     * body and throws on a non-2xx status or a blank body. The finally block disconnects the
     * connection on success and on every thrown exception.
     */
    private fun request(
        path: String,
        method: String = "GET",
        json: JSONObject? = null,
        auth: Boolean = true,
        idempotencyKey: String? = null,
    ): JSONObject {
        if (!base.startsWith("https://") || base.contains("YOUR-SPEEDSTAR-SERVER")) {
            throw IllegalStateException("Set SPEEDSTAR_BASE_URL to your Speedstar HTTPS server in app/build.gradle.kts")
        }
        val connection = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.apply {
                connectTimeout = 10_000
                readTimeout = 12_000
            }
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("User-Agent", "SpeedstarConnect/1.0 Android")
            // With auth true, a missing token fails before anything is sent, which is why login
            // passes auth = false.
            if (auth) {
                val token = AuthStore(context).token()
                    ?: throw IllegalStateException("Log in to Speedstar again")
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            // Only send passes a key here, and it uses the transaction's dedupeId.
            idempotencyKey?.let { connection.setRequestProperty("Idempotency-Key", it) }
            // doOutput must be set before outputStream is opened. Calls without json, such as the
            // GET routes, send no body.
            if (json != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(json.toString().toByteArray()) }
            }

            // Reading responseCode sends the request. For a non-2xx status, inputStream would
            // throw, so errorStream is read instead. errorStream can be null, and then body
            // becomes "".
            val status = connection.responseCode
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // Yields the non-blank "detail" field only when the error body is a JSON object.
                // It is used only for 400, 422 and unlisted statuses: a 404 with no detail gives
                // "Speedstar server HTTP 404", while 401, 403, 429 and 5xx always get fixed text.
                val serverMessage = try {
                    JSONObject(body).optString("detail").takeIf { it.isNotBlank() }
                } catch (_: Exception) {
                    null
                }
                throw IllegalStateException(
                    when {
                        status == 400 || status == 422 -> serverMessage ?: "Invalid information"
                        status == 401 -> "Session expired. Log in to Speedstar again"
                        status == 403 -> "Access denied"
                        status == 429 -> "Too many attempts. Please try again later"
                        status in 500..599 -> "Speedstar server is temporarily unavailable"
                        else -> serverMessage ?: "Speedstar server HTTP $status"
                    },
                )
            }
            // A 2xx with an empty body, such as 204, is rejected because every caller reads fields
            // from an object.
            if (body.isBlank()) {
                throw IllegalStateException("Speedstar server returned no JSON response")
            }
            // A body that is not a JSON object makes this constructor throw JSONException, which
            // reaches the caller unchanged.
            JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    /** Authenticates Speedstar credentials and returns the bearer token used by this app. */
    suspend fun login(email: String, password: String): String = withContext(Dispatchers.IO) {
        val normalisedEmail = email.trim().lowercase()
        require(Patterns.EMAIL_ADDRESS.matcher(normalisedEmail).matches()) {
            "Enter a valid Speedstar email address"
        }
        require(password.isNotBlank()) { "Enter your password" }
        val response = request(
            "/api/auth/login",
            "POST",
            JSONObject().put("email", normalisedEmail).put("password", password),
            auth = false,
        )
        // A 2xx status is not enough: the body's success flag must be true, and the message falls
        // back to "Login failed".
        if (!response.optBoolean("success", false)) {
            throw IllegalStateException(
                response.optString("message").ifBlank { "Login failed" },
            )
        }
        val token = response.optString("token").trim()
        if (token.isEmpty()) {
            throw IllegalStateException("Server did not return an authentication token")
        }
        // The user object is only checked, not returned. optLong gives 0 for a missing id, which
        // fails the id > 0 test.
        val user = response.optJSONObject("user")
            ?: throw IllegalStateException("Server did not return user information")
        if (user.optLong("id") <= 0L || user.optString("email").isBlank()) {
            throw IllegalStateException("Server returned incomplete user information")
        }
        token
    }

    /** Fetches the authenticated user's paired Speedstar destinations. */
    suspend fun devices(): List<Device> = withContext(Dispatchers.IO) {
        val response = request("/api/speedstarconnect/devices")
        if (!response.optBoolean("success", false)) {
            throw IllegalStateException("Device synchronization was not confirmed by the server")
        }
        val rows = response.optJSONArray("devices")
            ?: throw IllegalStateException("Invalid device list response: devices array missing")
        buildList {
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index)
                    ?: throw IllegalStateException("Invalid device entry at position $index")
                val deviceId = row.optString("id").trim()
                // The "null" comparison rejects a JSON null id, which optString turns into the
                // text "null".
                if (deviceId.isEmpty() || deviceId == "null") {
                    throw IllegalStateException("Device entry missing ID")
                }
                // The name falls back to the id when it is missing or blank, so
                // {"id":"d1","name":""} becomes Device("d1", "d1").
                val deviceName = row.optString("name", deviceId).ifBlank { deviceId }
                add(Device(deviceId, deviceName))
            }
        }
    }

    /** Creates a server pairing session and returns its QR payload. */
    suspend fun pairingPayload(): String = withContext(Dispatchers.IO) {
        // An empty JSONObject is posted so the POST still carries a body.
        val response = request("/api/speedstarconnect/pairing/session", "POST", JSONObject())
        val payload = response.optString("qr_payload")
        if (payload.isBlank()) throw IllegalStateException("Pairing response missing qr_payload")
        payload
    }

    /** Payment state returned by the access pass routes. */
    data class AccessPassPayment(
        val paymentId: Long,
        val plan: String,
        val amount: Int,
        val status: String,
        val resultDescription: String,
        val message: String = "",
    ) {
        /**
         * REQUEST_UNCERTAIN makes both isPending and requiresReview true. FAILED makes all three
         * flags false.
         */
        val isSuccessful: Boolean get() = status == "SUCCESS"
        val isPending: Boolean get() = status == "PENDING" || status == "REQUEST_UNCERTAIN"
        val requiresReview: Boolean get() = status == "REVIEW" || status == "REQUEST_UNCERTAIN"
    }

    /**
     * Both payment routes share this parser. It requires a true success flag, a positive paymentId
     * and a status that, after trim and uppercase, is one of five known values, so "success"
     * becomes "SUCCESS". An unknown status throws instead of producing a payment. A missing plan,
     * resultDescription or message becomes "", and a missing amount becomes 0.
     */
    private fun parsePayment(response: JSONObject): AccessPassPayment {
        if (!response.optBoolean("success", false)) {
            throw IllegalStateException("Payment response was not confirmed")
        }
        val paymentId = response.optLong("paymentId")
        if (paymentId <= 0L) {
            throw IllegalStateException("Payment response missing payment ID")
        }
        val status = response.optString("status").trim().uppercase()
        if (status !in setOf("PENDING", "FAILED", "SUCCESS", "REVIEW", "REQUEST_UNCERTAIN")) {
            throw IllegalStateException("Unknown payment status; do not assume payment succeeded")
        }
        return AccessPassPayment(
            paymentId = paymentId,
            plan = response.optString("plan"),
            amount = response.optInt("amount"),
            status = status,
            resultDescription = response.optString("resultDescription"),
            message = response.optString("message"),
        )
    }

    /** Starts an M-PESA STK push for the selected access pass plan. */
    suspend fun requestAccessPass(plan: String, phoneNumber: String): AccessPassPayment =
        withContext(Dispatchers.IO) {
            // The plan is normalised the same way, so " weekly" is accepted as WEEKLY. The phone
            // number is only trimmed, and its format is not checked here.
            val selectedPlan = plan.trim().uppercase()
            require(selectedPlan in setOf("DAILY", "WEEKLY", "MONTHLY")) {
                "Select Daily, Weekly or Monthly"
            }
            require(phoneNumber.trim().isNotBlank()) { "Enter your M-PESA paying number" }
            val response = request(
                "/api/speedstarconnect/access-pass/stk-push",
                "POST",
                JSONObject()
                    .put("plan", selectedPlan)
                    .put("phoneNumber", phoneNumber.trim()),
            )
            parsePayment(response)
        }

    /** Polls the state of one payment. */
    suspend fun accessPassPaymentStatus(paymentId: Long): AccessPassPayment =
        withContext(Dispatchers.IO) {
            // The id is checked before it is put into the request path.
            require(paymentId > 0L) { "Invalid payment ID" }
            parsePayment(
                request("/api/speedstarconnect/access-pass/payments/$paymentId"),
            )
        }

    /** Returns the active access pass expiry in epoch milliseconds, or null if none is active. */
    suspend fun activeAccessPassExpiryMs(): Long? = withContext(Dispatchers.IO) {
        val response = request("/api/speedstarconnect/access-pass/status")
        // Returns null instead of throwing when success or active is false, when expires_at is
        // blank, when it cannot be parsed, or when it has already passed.
        if (!response.optBoolean("success", false) || !response.optBoolean("active", false)) {
            return@withContext null
        }
        val expiresAt = response.optString("expires_at", "").trim()
        if (expiresAt.isBlank()) return@withContext null
        // Parse as an offset timestamp first, then fall back to an instant.
        val expiryMs = try {
            OffsetDateTime.parse(expiresAt).toInstant().toEpochMilli()
        } catch (_: Exception) {
            try {
                // This fallback runs only when the offset parse fails. If both parses fail, the
                // method returns null.
                Instant.parse(expiresAt).toEpochMilli()
            } catch (_: Exception) {
                return@withContext null
            }
        }
        // The expiry is compared with the device clock, so a wrong device time changes whether a
        // pass counts as active.
        if (expiryMs > System.currentTimeMillis()) expiryMs else null
    }

    /**
     * Needs a destination deviceId. Optional fields are put as JSONObject.NULL because org.json's
     * put with a Kotlin null removes the key, while JSONObject.NULL keeps the key with an explicit
     * null.
     */
    suspend fun send(tx: Transaction): String = withContext(Dispatchers.IO) {
        val destinationId = tx.deviceId
            ?: throw IllegalStateException("Transaction has no paired destination")
        val payload = JSONObject()
            .put("client_transaction_id", tx.dedupeId)
            .put("destination_device_id", destinationId)
            .put("offer_id", tx.offerId ?: JSONObject.NULL)
            .put("sender", tx.sender)
            .put("sms_body", tx.body)
            .put("sms_received_at_ms", tx.receivedAt)
            .put("amount_cents", tx.amountCents ?: JSONObject.NULL)
            .put("transaction_code", tx.code ?: JSONObject.NULL)
            .put("account_number", tx.accountNumber ?: JSONObject.NULL)
            .put("payer_phone", tx.payerPhone ?: JSONObject.NULL)
            .put("payer_name", tx.payerName ?: JSONObject.NULL)
        // dedupeId is sent both as client_transaction_id in the body and as the Idempotency-Key
        // header.
        val response = request(
            "/api/speedstarconnect/transactions",
            "POST",
            payload,
            auth = true,
            idempotencyKey = tx.dedupeId,
        )
        // Success requires acknowledged to be true and receipt_id to be non-blank. The receipt_id
        // is the return value.
        if (!response.optBoolean("acknowledged", false)) {
            throw IllegalStateException("Server did not acknowledge durable transaction receipt")
        }
        response.optString("receipt_id").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Server acknowledged without receipt_id")
    }
}
