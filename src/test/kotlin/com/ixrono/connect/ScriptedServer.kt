package com.ixrono.connect

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** What the scripted server answers next, and how many requests it has seen. */
class Script {
    /**
     * These are volatile because the test thread sets them between calls while the server's thread
     * reads them.
     */
    @Volatile var status = 200
    @Volatile var body = "{}"
    val hits = AtomicInteger()
    fun reply(status: Int, body: String) { this.status = status; this.body = body }
}

/** Replaces the shared server on 127.0.0.1:443 with one that answers [Script] while [block] runs. */
fun <T> withScriptedServer(block: (Script) -> T): T {
    val script = Script()
    server.stop()
    val password = "standin".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/standin.p12").inputStream().use { load(it, password) } }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers.keyManagers, null, null) }
    val own = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(ssl)
        createContext("/") { exchange ->
            exchange.use {
                script.hits.incrementAndGet()
                it.requestBody.readBytes()
                val bytes = script.body.toByteArray()
                // An empty body is sent with length -1, which HttpServer takes as "no response
                // body". Any other body is sent with its exact byte length.
                it.sendResponseHeaders(script.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) it.responseBody.write(bytes)
            }
        }
        start()
    }
    try {
        return block(script)
    } finally {
        own.stop(0)
        server.start()
    }
}
