/*
 * Result of parsing one SMS; every field except dedupeId and isPayment is null when not found.
 */
package com.ixrono.connect

internal data class ParsedMpesa(
    val dedupeId: String,
    val transactionCode: String?,
    val amountCents: Long?,
    val payerName: String?,
    val payerPhone: String?,
    val accountNumber: String?,
    val isPayment: Boolean,
)
