package com.ixrono.connect

// A parsed transaction.
data class Transaction(
    val id: String,
    val dedupeId: String,
    val code: String?,
    val sender: String,
    val body: String,
    val amountCents: Long?,
    val isPayment: Boolean,
    val payerName: String?,
    val payerPhone: String?,
    val accountNumber: String?,
    val receivedAt: Long,
    val offerId: String? = null,
    val deviceId: String? = null,
    val status: String = "PENDING",
    val attempts: Int = 0,
    val lastError: String? = null,
    val receiptId: String? = null,
    val queuedAt: Long? = null
)
