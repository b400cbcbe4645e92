/*
 * Click callback that marks an offer as pending deletion by storing it in shared state.
 */
package com.ixrono.connect

import androidx.compose.runtime.MutableState

internal class RequestOfferDelete(
    private val offer: Offer,
    private val offerToDelete: MutableState<Offer?>,
) : (() -> Unit) {
    override fun invoke() {
        offerToDelete.value = offer
    }
}
