/*
 * Click callback that stores the chosen offer as the one being edited, then marks the editor open.
 */
package com.ixrono.connect

import androidx.compose.runtime.MutableState

internal class OpenOfferEditor(
    private val offer: Offer,
    private val editingOffer: MutableState<Offer?>,
    private val editorOpen: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        editingOffer.value = offer
        editorOpen.value = true
    }
}
