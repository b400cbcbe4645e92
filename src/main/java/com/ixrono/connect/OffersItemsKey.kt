/*
 * Turns a per-offer key function into a key lookup by index over items.
 */
package com.ixrono.connect

internal class OffersItemsKey(
              private val key: (Offer) -> Any,
              private val items: List<Offer>,
            ) : (Int) -> Any {
              override fun invoke(index: Int): Any = key(items[index])
            }
