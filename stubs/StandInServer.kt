package com.ixrono.connect.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the two HTTPS servers the app talks to and that can't be had here:
 * api.relay-service.example (SpeedstarApi: login, devices, pairing, access pass, transactions) and
 * api.acme.example (ConnectAppUpdate: the latest release and its APK). It serves both names on
 * 127.0.0.1:443 with the self-signed certificate in stubs/standin.p12. Runs point the names at this
 * machine with -Djdk.net.hosts.file=stubs/hosts and trust the certificate through
 * -Djavax.net.ssl.trustStore=stubs/standin.p12 (password "standin").
 *
 * Accounts (email to password) and the published APK are given at start. Billing answers unpaid:
 * an M-PESA request stays PENDING and nothing here marks a payment paid.
 */
class StandInServer(
    private val accounts: Map<String, String>,
    private val apk: File? = null,
    private val apkVersionCode: Long = 0,
    private val apkVersionName: String = "",
) {
    class Payment(val id: Long, val email: String, val plan: String, val amount: Int, val createdAt: Long) {
        @Volatile var status = "PENDING"
    }

    val devices = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val payments = ConcurrentHashMap<Long, Payment>()
    val transactions = ConcurrentHashMap<String, JSONObject>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val pairingSessions = ConcurrentHashMap<String, String>()
    private val ids = AtomicLong()
    private var server: HttpsServer? = null

    private class Reply(val status: Int, val body: JSONObject) : Exception()

    fun start(port: Int = 443): StandInServer {
        val password = "standin".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/standin.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        return this
    }

    fun stop() = server?.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && apk != null && path == "/downloads/${apk.name}") {
            val bytes = apk.readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
            return
        }
        val (status, body) = try {
            200 to route(exchange, "${exchange.requestMethod} $path")
        } catch (reply: Reply) {
            reply.status to reply.body
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, call: String): JSONObject {
        val text = exchange.requestBody.readBytes().decodeToString()
        val request = if (text.isBlank()) JSONObject() else JSONObject(text)
        val api = "/api/speedstarconnect"
        return when {
            call == "POST /api/auth/login" -> login(request.optString("email"), request.optString("password"))
            call == "GET /api/acmeconnect/app-update/latest" -> latestRelease()
            call == "POST $api/pairing/scan" -> scan(request.optString("qr_payload"), request.optString("name"))
            else -> {
                val email = account(exchange)
                when {
                    call == "GET $api/devices" ->
                        ok().put("devices", JSONArray(devices[email].orEmpty()))
                    call == "POST $api/pairing/session" ->
                        ok().put("qr_payload", "speedstar-pair:${UUID.randomUUID()}").also { pairingSessions[it.getString("qr_payload")] = email }
                    call == "POST $api/access-pass/stk-push" -> requestPayment(email, request.optString("plan"))
                    call.startsWith("GET $api/access-pass/payments/") -> {
                        val payment = payments[call.substringAfterLast('/').toLongOrNull()]?.takeIf { it.email == email }
                            ?: throw Reply(404, JSONObject().put("detail", "Payment not found"))
                        paymentJson(payment)
                    }
                    call == "GET $api/access-pass/status" -> passStatus(email)
                    call == "POST $api/transactions" -> receive(exchange, request)
                    else -> throw Reply(404, JSONObject().put("detail", "Not found"))
                }
            }
        }
    }

    private fun ok() = JSONObject().put("success", true)

    private fun account(exchange: HttpExchange): String {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        return tokens[token] ?: throw Reply(401, JSONObject().put("detail", "Not authenticated"))
    }

    private fun login(email: String, password: String): JSONObject {
        if (accounts[email] != password || password.isEmpty()) {
            throw Reply(401, JSONObject().put("detail", "Invalid email or password"))
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = email
        val user = JSONObject().put("id", accounts.keys.indexOf(email) + 1).put("email", email)
        return ok().put("token", token).put("user", user)
    }

    // What a phone does when it scans the pairing QR: it joins the devices of the QR's account.
    private fun scan(payload: String, name: String): JSONObject {
        val email = pairingSessions.remove(payload) ?: throw Reply(404, JSONObject().put("detail", "Unknown or used pairing QR"))
        val device = JSONObject().put("id", "device-${ids.incrementAndGet()}").put("name", name)
        devices.getOrPut(email) { mutableListOf() }.add(device)
        return ok().put("device", device)
    }

    private val planAmounts = mapOf("DAILY" to 25, "WEEKLY" to 55, "MONTHLY" to 200)
    private val planDays = mapOf("DAILY" to 1L, "WEEKLY" to 7L, "MONTHLY" to 30L)

    private fun requestPayment(email: String, plan: String): JSONObject {
        val amount = planAmounts[plan] ?: throw Reply(422, JSONObject().put("detail", "Unknown access pass plan"))
        val payment = Payment(ids.incrementAndGet(), email, plan, amount, System.currentTimeMillis())
        payments[payment.id] = payment
        return paymentJson(payment).put("message", "STK push sent")
    }

    private fun paymentJson(payment: Payment) = ok().put("paymentId", payment.id).put("plan", payment.plan)
        .put("amount", payment.amount).put("status", payment.status).put("resultDescription", "")

    private fun passStatus(email: String): JSONObject {
        val expiry = payments.values.filter { it.email == email && it.status == "SUCCESS" }
            .maxOfOrNull { it.createdAt + TimeUnit.DAYS.toMillis(planDays.getValue(it.plan)) }
            ?.takeIf { it > System.currentTimeMillis() }
        return ok().put("active", expiry != null).put("expires_at", expiry?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
    }

    // Keeps each transaction once per Idempotency-Key; a repeat gets the first receipt back.
    private fun receive(exchange: HttpExchange, body: JSONObject): JSONObject {
        val key = exchange.requestHeaders.getFirst("Idempotency-Key")
            ?: throw Reply(400, JSONObject().put("detail", "Idempotency-Key required"))
        val stored = transactions.computeIfAbsent(key) { body.put("receipt_id", "receipt-${ids.incrementAndGet()}") }
        return JSONObject().put("acknowledged", true).put("receipt_id", stored.getString("receipt_id"))
    }

    private fun latestRelease(): JSONObject {
        apk ?: throw Reply(404, JSONObject().put("detail", "No release published"))
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        return ok().put("version_code", apkVersionCode).put("version_name", apkVersionName)
            .put("apk_url", "https://api.acme.example/downloads/${apk.name}").put("sha256", sha)
            .put("release_notes", "Published through the stand-in server")
    }
}
