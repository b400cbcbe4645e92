package com.ixrono.connect

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

// Maps an M-Pesa transaction to an offer. A payment routes to an offer only
// when its amount equals exactly one offer's price and, if paired device ids
// are given, that offer's device is paired; anything else goes to the fallback.
object Router {
    /**
     * Returns (offerId, deviceId); offerId is null whenever the fallback is used, and the fallback
     * itself may be null.
     */
    fun destination(
        amountCents: Long?,
        offers: List<Offer>,
        fallback: String?,
        pairedDeviceIds: Set<String>? = null
    ): Pair<String?, String?> {
        val exact = amountCents
            ?.let { cents -> offers.filter { it.priceCents == cents } }
            ?: emptyList()
        // Two offers at the same price make the amount ambiguous, so it goes to the fallback; e.g.
        // two 5000-cent offers.
        val match = exact.singleOrNull()
        // A null paired set skips the pairing check.
        if (match != null && (pairedDeviceIds == null || pairedDeviceIds.contains(match.deviceId))) {
            return match.id to match.deviceId
        }
        return null to fallback
    }

    // Archives the pre-install backlog, then reroutes every unresolved transaction.
    suspend fun reconcile(context: Context) = withContext(Dispatchers.IO) {
        val dao = ConnectDb.get(context).dao()
        // Archived before reading the unresolved list, so pre-install rows are not rerouted.
        dao.archivePreInstallBacklog(SmsInstallBoundary.cutoff(context))
        val offers = dao.allOffers()
        val devices = dao.allDevices()
        // A fallback that names no stored device becomes null, which leaves such rows UNMATCHED.
        val fallback = LocalSettings.fallback(context)?.takeIf { id -> devices.any { it.id == id } }
        val paired = devices.map { it.id }.toSet()
        dao.unresolved().forEach { tx ->
            val (offerId, deviceId) = destination(tx.amountCents.takeIf { tx.isPayment }, offers, fallback, paired)
            // Only reroute rows not yet assigned, attempted or sent.
            if (tx.deviceId == null && tx.attempts == 0 && tx.status != "SENT") {
                dao.route(tx.id, offerId, deviceId, if (deviceId == null) "UNMATCHED" else "PENDING")
            }
        }
        ForwardWorker.schedule(context)
    }

    // Captures a received SMS: M-Pesa filter, parse, persist, route.
    suspend fun capture(context: Context, sender: String, body: String, timestamp: Long, reconcileAfter: Boolean = true) {
        if (!MpesaParser.isMpesaSender(sender)) return
        // cutoff throws when the install time is unavailable, and the exception reaches the
        // caller.
        if (!SmsInstallBoundary.isEligible(context, timestamp)) return
        val parsed = MpesaParser.parse(sender, body, timestamp)
        val dao = ConnectDb.get(context).dao()
        val id = UUID.randomUUID().toString()
        val inserted = dao.insert(
            Transaction(
                id = id,
                dedupeId = parsed.dedupeId,
                code = parsed.transactionCode,
                sender = sender,
                body = body,
                amountCents = parsed.amountCents,
                isPayment = parsed.isPayment,
                payerName = parsed.payerName,
                payerPhone = parsed.payerPhone,
                accountNumber = parsed.accountNumber,
                receivedAt = timestamp
            )
        )
        // Nothing to route when the row was a duplicate (-1) or routing is deferred.
        if (inserted == -1L || !reconcileAfter) return
        val offers = dao.allOffers()
        val devices = dao.allDevices()
        val fallback = LocalSettings.fallback(context)?.takeIf { deviceId -> devices.any { it.id == deviceId } }
        val paired = devices.map { it.id }.toSet()
        // Non-payment messages pass a null amount and always take the fallback.
        val (offerId, deviceId) = destination(parsed.amountCents.takeIf { parsed.isPayment }, offers, fallback, paired)
        dao.route(id, offerId, deviceId, if (deviceId == null) "UNMATCHED" else "PENDING")
        ForwardWorker.schedule(context)
    }
}
