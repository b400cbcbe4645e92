/*
 * Content-type function that returns null for every offer.
 */
package com.ixrono.connect

internal object OffersItemsDefault : (Offer) -> Any? {
              override fun invoke(item: Offer): Any? = null
            }
