/*
 * Renders the main content area of the app shell as a composable callable object that a host
 * invokes with its inner padding. It stacks an optional notice banner from the view model above
 * whichever screen the shared screen state selects, and passes the current list and totals values
 * down to that screen. Every value is read through State or MutableState during composition, so a
 * change to the notice, the selected screen or any list recomposes this content. The coroutine
 * scope and drawer state are used only by the dashboard's navigation callback.
 */
package com.ixrono.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Holding State objects rather than plain values lets each invocation read the latest values, so
 * one instance stays valid across recompositions.
 */
internal class MainShellContent(
    private val vm: MainViewModel,
    private val requestSmsPermissions: () -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val screenState: MutableState<Screen>,
    private val devicesState: State<List<Device>>,
    private val transactionsState: State<List<Transaction>>,
    private val offersState: State<List<Offer>>,
    private val totalsState: State<DeliveryCounts>,
) : (@Composable (PaddingValues) -> Unit) {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Applying the host padding on the outer box keeps both the banner and the selected screen
        // inside the insets the host passes in.
        Box(Modifier.fillMaxSize().padding(padding)) {
                    Column(Modifier.fillMaxSize()) {
                        // Dismissible banner shown while the view model has a notice
                        if (vm.notice.value.isNotEmpty()) {
                            Row(
                                Modifier.fillMaxWidth().background(Palette.greenDark)
                                    .padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Giving the text weight 1 lets it take the remaining width, so a
                                // long notice wraps instead of pushing the close button out of the
                                // row.
                                Text(
                                    vm.notice.value, color = Palette.text, fontSize = 12.sp,
                                    modifier = Modifier.weight(1f),
                                )
                                // The banner goes away only once the notice value becomes empty,
                                // so dismissal relies on clearNotice resetting it.
                                IconButton(onClick = { vm.clearNotice() }, modifier = Modifier.size(36.dp)) {
                                    Icon(Icons.Default.Close, contentDescription = "Dismiss", tint = Palette.text)
                                }
                            }
                        }
                        // Only one screen is composed at a time, and changing the screen state
                        // replaces everything below the banner.
                        when (screenState.value) {
                            // The dashboard is the only screen given the SMS permission request
                            // and a navigation callback; the other screens get the view model and
                            // the lists they display.
                            Screen.HOME -> Dashboard(
                                devices = devicesState.value, transactions = transactionsState.value, offers = offersState.value,
                                totals = totalsState.value, state = vm.processingState.value, vm = vm,
                                onEnableSms = requestSmsPermissions,
                                onNavigate = { target -> moveTo(vm, scope, screenState, drawerState, target) },
                            )
                            Screen.PAIR -> PairScreen(vm, devicesState.value)
                            Screen.OFFERS -> OffersScreen(vm, offersState.value, devicesState.value)
                            Screen.FORWARDED -> TransactionsScreen(vm, transactionsState.value, devicesState.value)
                            Screen.SETTINGS -> SettingsScreen(vm, devicesState.value)
                            Screen.PASSES -> PassesScreen(vm)
                        }
                    }
                }
    }
}
