/*
 * Lists the app's screens, each paired with its display title.
 */
package com.ixrono.connect

enum class Screen(val title: String) { HOME("Dashboard"), PAIR("Pair devices"), OFFERS("My offers"), FORWARDED("Transactions"), SETTINGS("Settings"), PASSES("Access pass") }
