package com.ixrono.connect

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// A parsed transaction.
// dedupeId is unique, so a repeated message inserts nothing.
@Entity(tableName = "transactions", indices = [Index(value = ["dedupeId"], unique = true)])
data class Transaction(
    @PrimaryKey val id: String,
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
