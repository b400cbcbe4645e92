/*
 * Pulls payment details out of M-Pesa SMS text. isMpesaSender normalises a sender name and checks
 * it against a fixed set, while parse collapses whitespace in the body and then applies the
 * regexes. The amount is only read when paymentWording matches. The counterparty is tried through
 * receivedFrom, creditedFrom and paymentFrom in turn and then split into a phone number and a
 * name. parse returns a ParsedMpesa whose dedupeId is keyed on the transaction code when one is
 * found.
 */
package com.ixrono.connect

import java.math.BigDecimal
import java.security.MessageDigest
import java.util.Locale

internal object MpesaParser {
    /**
     * Matches ten letters or digits directly before "Confirmed", so "QGH7ABC123 Confirmed" yields
     * the code QGH7ABC123.
     */
    private val code = Regex("(?i)\\b([A-Z0-9]{10})\\s*Confirmed\\b")
    /**
     * Matches a currency prefix, then digits with optional commas and at most two decimals;
     * "Ksh1,250.50" captures "1,250.50".
     */
    private val money = Regex("(?i)(?:KSHS?\\.?|KES)\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)")
    private val account = Regex("(?i)\\bAccount\\s+(?:Number|No\\.?)\\s*:?\\s*([0-9A-Za-z-]{3,24})")
    /**
     * The lookarounds reject numbers embedded in longer digit runs; accepts a 0, 254 or +254
     * prefix, then 7 or 1, then eight digits.
     */
    private val phone = Regex("(?<!\\d)(?:\\+?254|0)(?:7|1)\\d{8}(?!\\d)")
    /**
     * The lazy capture ends at the first Account, balance or Transaction cost phrase, or at the
     * end of the text.
     */
    private val receivedFrom = Regex(
        "(?is)\\breceived\\s+from\\s+(.+?)(?=\\s+Account\\s+(?:Number|No\\.?)\\b|\\s+New\\s+(?:Utility|Account)\\s+balance\\b|\\s+Transaction\\s+cost\\b|$)",
    )
    private val paymentFrom = Regex(
        "(?is)\\b(?:payment\\s+received\\s+from|paid\\s+(?:to\\s+you\\s+)?by)\\s+(.+?)(?=\\s+Account\\s+(?:Number|No\\.?)\\b|\\s+New\\s+(?:Utility|Account)\\s+balance\\b|\\s+Transaction\\s+cost\\b|$)",
    )
    private val receivedAmount = Regex(
        "(?i)\\breceived\\s+(?:a\\s+payment\\s+of\\s+)?(?:KSHS?\\.?|KES)\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)",
    )
    private val creditedAmount = Regex(
        "(?i)(?:KSHS?\\.?|KES)\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s+(?:was\\s+)?(?:received\\s+from|paid\\s+by)",
    )
    private val creditedFrom = Regex(
        "(?is)\\breceived\\s+(?:a\\s+payment\\s+of\\s+)?(?:KSHS?\\.?|KES)\\s*[0-9][0-9,]*(?:\\.[0-9]{1,2})?\\s+from\\s+(.+?)(?=\\s+Account\\s+(?:Number|No\\.?)\\b|\\s+New\\s+(?:Utility|Account)\\s+balance\\b|\\s+Transaction\\s+cost\\b|$)",
    )
    private val paymentWording = Regex(
        "(?i)\\b(received\\s+from|payment\\s+received|received\\s+(?:a\\s+)?payment|received\\s+(?:KSHS?\\.?|KES)\\s*[0-9]|paid\\s+by|paid\\s+to\\s+you)",
    )

    fun isMpesaSender(origin: String): Boolean {
        // Drops every character except letters and digits, so "M-PESA" and "Mpesa" both become
        // "MPESA".
        val value = origin.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "")
        return value == "MPESA" || value in setOf("MPESABUSINESS", "MPESATILL", "MPESAPAYBILL", "MPESAUTILITY", "MPESAMERCHANT")
    }

    fun parse(origin: String, rawBody: String, receivedAt: Long): ParsedMpesa {
        // Collapsing line breaks and repeated spaces lets the patterns span multi-line messages
        // and keeps the fallback hash input consistent.
        val body = rawBody.trim().replace(Regex("[\\t\\r\\n]+"), " ").replace(Regex(" {2,}"), " ")
        val transactionCode = code.find(body)?.groupValues?.get(1)?.uppercase(Locale.ROOT)
        val isPayment = paymentWording.containsMatchIn(body)
        // The amount next to "received from" or "paid by" wins, then an amount after "received",
        // then the first currency amount anywhere.
        val amount = if (isPayment) {
            creditedAmount.find(body)?.groupValues?.get(1)
                ?: receivedAmount.find(body)?.groupValues?.get(1)
                ?: money.find(body)?.groupValues?.get(1)
        } else {
            null
        }
        val amountCents = amount?.replace(",", "")?.let {
            // "1250.50" becomes 125050 cents; a value too large for a Long makes longValueExact
            // throw, and runCatching turns that into null.
            runCatching { BigDecimal(it).movePointRight(2).longValueExact() }.getOrNull()
        }
        val counterparty = receivedFrom.find(body)?.groupValues?.get(1)?.trim()?.trimEnd('.', ',')
            ?: creditedFrom.find(body)?.groupValues?.get(1)?.trim()?.trimEnd('.', ',')
            ?: paymentFrom.find(body)?.groupValues?.get(1)?.trim()?.trimEnd('.', ',')
        // The phone number is found inside the counterparty text only. The name is what remains
        // after removing the phone number and trimming punctuation, and it becomes null if blank.
        val payerPhone = counterparty?.let { phone.find(it)?.value }
        val payerName = counterparty?.replace(phone, "")
            ?.trim()
            ?.trim(',', '.', ' ')
            ?.ifBlank { null }
        // The account number is searched across the whole body whether or not the message is a
        // payment.
        val accountNumber = account.find(body)?.groupValues?.get(1)

        return ParsedMpesa(
            // Without a transaction code, fall back to a hash of sender, body and arrival time.
            dedupeId = transactionCode?.let { "MPESA:$it" }
                ?: "SMS:${sha256("${origin.uppercase(Locale.ROOT)}|$body|$receivedAt")}",
            transactionCode = transactionCode,
            amountCents = amountCents,
            payerName = payerName,
            payerPhone = payerPhone,
            accountNumber = accountNumber,
            isPayment = isPayment,
        )
    }

    /**
     * Returns the digest as 64 lowercase hex characters.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
