/*
 * Builds the contents of the app's navigation drawer inside a caller-supplied column: a brand
 * header, one entry per main screen, a paired-device count and a log-out entry at the bottom.
 * Which entry is highlighted comes from the shared screen state. Navigation clicks hand the chosen
 * screen to moveTo along with the view model, coroutine scope and drawer state. Log-out only
 * raises the confirmation flag, so the caller must watch that flag and show the confirmation
 * itself.
 */
package com.ixrono.connect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The ColumnScope receiver is what allows the weight spacer further down. All state parameters
 * belong to the caller, and this function only reads or sets them.
 */
@Composable
internal fun ColumnScope.MainShellDrawerSheet(
    vm: MainViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    screen: MutableState<Screen>,
    devices: State<List<Device>>,
    showLogoutConfirmation: MutableState<Boolean>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 28.dp, end = 18.dp, bottom = 24.dp),
    ) {
        // The logo is a fixed 54 dp square so the three stacked text lines fit beside it without
        // shifting the row's height.
        BrandMark(Modifier.size(54.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text("SPEEDSTAR", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, letterSpacing = 0.6.sp)
            Text("CONNECT", color = Palette.green, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.8.sp)
            Text("M-PESA MESSAGE RELAY", color = Palette.muted, fontSize = 9.sp, letterSpacing = 1.sp)
        }
    }
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Palette.line)
    Spacer(Modifier.height(14.dp))
    // The order of this list is the order shown in the drawer. An entry is highlighted only when
    // screen.value equals its Screen value, so a screen that is not listed here leaves every entry
    // unhighlighted.
    listOf(
        Triple(Screen.HOME, Icons.Default.Dashboard, "Dashboard"),
        Triple(Screen.PAIR, Icons.Default.Devices, "My QR / Devices"),
        Triple(Screen.OFFERS, Icons.Default.LocalOffer, "My offers"),
        Triple(Screen.FORWARDED, Icons.Default.ReceiptLong, "Transactions"),
        Triple(Screen.SETTINGS, Icons.Default.Tune, "Settings"),
        Triple(Screen.PASSES, Icons.Default.Stars, "Access pass"),
    ).forEach { (item, icon, label) ->
        val selected = screen.value == item
        NavigationDrawerItem(
            label = { Text(label, fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Normal) },
            selected = selected,
            onClick = { moveTo(vm, scope, screen, drawerState, item) },
            icon = { Icon(icon, null, tint = if (selected) Palette.green else Palette.muted) },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 3.dp),
            shape = RoundedCornerShape(15.dp),
            colors = NavigationDrawerItemDefaults.colors(
                selectedContainerColor = Palette.greenDark,
                selectedTextColor = Palette.text,
                unselectedTextColor = Palette.muted,
            ),
        )
    }
    // Weight 1 takes all leftover height in the column, pushing the device count and log-out entry
    // to the bottom of the drawer whatever the number of entries above.
    Spacer(Modifier.weight(1f))
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 9.dp),
    ) {
        Icon(Icons.Default.Smartphone, null, tint = Palette.green, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(9.dp))
        // Reading devices.value here makes the count recompose whenever the caller's device list
        // changes. An empty list shows 0.
        Text("${devices.value.size} paired devices", color = Palette.muted, fontSize = 12.sp)
    }
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Palette.line)
    NavigationDrawerItem(
        label = { Text("Log out", color = Palette.red, fontWeight = FontWeight.Bold) },
        selected = false,
        onClick = { showLogoutConfirmation.value = true },
        icon = { Icon(Icons.AutoMirrored.Filled.Logout, null, tint = Palette.red) },
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
    )
    // This gap keeps the log-out entry off the bottom edge of the drawer.
    Spacer(Modifier.height(12.dp))
}
