/*
 * Draws one row of an offer list for a lazy list: it is called with an index, takes that offer
 * from items, and shows its name, price and target device inside a PremiumCard with edit and
 * delete buttons. The buttons do nothing to the offer themselves. They pass it to OpenOfferEditor
 * or RequestOfferDelete along with the shared MutableState holders editingOffer, editorOpen and
 * offerToDelete, so a tap's effect is whatever those handlers write there. A warning line is added
 * when other offers have the same price, counted across offers rather than items.
 */
package com.ixrono.connect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * items supplies the rows drawn by index, while offers is the list searched for duplicate prices
 * and devices is matched by id; index must be within the bounds of items or items[index] throws.
 */
internal class OffersItemsContent(
              private val items: List<Offer>,
              private val offers: List<Offer>,
              private val devices: List<Device>,
              private val editingOffer: MutableState<Offer?>,
              private val editorOpen: MutableState<Boolean>,
              private val offerToDelete: MutableState<Offer?>,
            ) : @Composable ((LazyItemScope, Int) -> Unit) {
              @Composable
              override fun invoke(scope: LazyItemScope, index: Int) {
                val offer = items[index]
                PremiumCard(modifier = Modifier.fillMaxWidth()) {
                          Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                              Text(
                                text = offer.name,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                              )
                              Text(
                                text = offer.priceCents.money(),
                                color = Palette.green,
                                fontWeight = FontWeight.Bold
                              )
                              // When no device id matches offer.deviceId, the fallback text is
                              // shown; the next Text repeats the same id check to pick amber over
                              // muted, so both checks must stay keyed on deviceId.
                              val deviceName =
                                devices.firstOrNull { it.id == offer.deviceId }?.name ?: "Device no longer paired"
                              Text(
                                text = "Send to: $deviceName",
                                color = if (devices.any { it.id == offer.deviceId }) Palette.muted else Palette.amber,
                                fontSize = 12.sp
                              )
                            }
                            // remember(offer) keeps the same click handler across recompositions
                            // and builds a new one only when the offer value changes.
                            IconButton(
                              onClick = remember(offer) { OpenOfferEditor(offer, editingOffer, editorOpen) },
                              content = OfferRowIcons.edit
                            )
                            IconButton(onClick = remember(offer) { RequestOfferDelete(offer, offerToDelete) }, content =
                                  OfferRowIcons.delete)
                          }
                          // If offers contains this offer, the count includes it, hence the test
                          // for more than 1; prices 500, 500, 700 give 2 for each 500 offer and 1
                          // for the 700 one.
                          val sameAmountOffers =
                            offers.count { it.priceCents == offer.priceCents }
                          if (sameAmountOffers > 1) {
                            Text(
                              text =
                              "Same amount on multiple offers: these messages go to the unmatched device, not a guessed offer.",
                              color = Palette.amber,
                              fontSize = 12.sp
                            )
                          }
                        }
              }
            }
