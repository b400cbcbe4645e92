/*
 * Saves a new offer or updates an existing one, then calls Router.reconcile and reports the result
 * through notice.
 */
package com.ixrono.connect

import java.util.UUID

internal suspend fun MainViewModel.saveOfferAndReconcile(
    existingId: String?,
    cleanName: String,
    cents: Long,
    deviceId: String,
) {
    // An update is only saved while the offer with that id is still stored.
    try {
        val offerId = existingId ?: UUID.randomUUID().toString()
        // This reads every stored offer. If the id is gone, the method returns with a notice and
        // neither saves nor reconciles.
        if (existingId != null && dao.allOffers().none { it.id == existingId }) {
            notice.value = "Offer no longer exists. Refresh My offers."
            return
        }
        dao.saveOffer(Offer(offerId, cleanName, cents, deviceId))
        Router.reconcile(context)
        notice.value = if (existingId == null) "Offer saved" else "Offer updated"
    } catch (error: Exception) {
        // Any failure, including one from reconcile after a successful save, becomes a notice,
        // with the message cut to 120 characters.
        notice.value = "Could not save offer: ${(error.message ?: "").take(120)}"
    }
}
