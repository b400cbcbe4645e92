/*
 * Turns a per-offer content-type function into a lookup by index over items.
 */
package com.ixrono.connect

internal class OffersItemsContentType(
              private val contentType: (Offer) -> Any?,
              private val items: List<Offer>,
            ) : (Int) -> Any? {
              override fun invoke(index: Int): Any? = contentType(items[index])
            }
