/*
 * Hosts the tabs: the bottom bar sets the selected tab, and the body shows that tab's screen
 * inside the scaffold padding. Two things change the tab from outside the bar. One is a value in
 * requestedTab. The other is ContactsScreen's onSetReminders, which also stores a contact id that
 * RemindersScreen receives as a filter until it clears it.
 */
package com.galrevio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.galrevio.app.solana.WalletConnectionManager
import com.galrevio.app.ui.navigation.Tab
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender

/**
 * The main screen: a bottom bar over Tab.entries and the selected tab's content. Setting reminders
 * from a contact opens the Reminders tab filtered to that contact.
 */
@Composable
fun MainScreen(
    walletManager: WalletConnectionManager,
    sender: ActivityResultSender,
    requestedTab: MutableState<Tab?>,
) {
    // Both values survive recreation, and the contact filter also stays set while other tabs are
    // shown.
    var selectedTab by rememberSaveable { mutableStateOf(Tab.Contacts) }
    var activeContactId by rememberSaveable { mutableStateOf<String?>(null) }
    // The requested tab is applied, then cleared to null. Clearing lets the same tab be requested
    // again later, since the effect restarts only when the value changes. The run started by the
    // reset itself sees null and does nothing.
    LaunchedEffect(requestedTab.value) {
        requestedTab.value?.let { selectedTab = it }
        requestedTab.value = null
    }
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                Tab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == selectedTab,
                        onClick = { selectedTab = tab },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        // One line in the small label style, so that each label reads whole from 320 dp wide.
                        label = {
                            Text(tab.label, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, letterSpacing = 0.sp), maxLines = 1, softWrap = false)
                        },
                    )
                }
            }
        },
    ) { padding ->
        val modifier = Modifier.padding(padding)
        // Each tab gets the scaffold padding, so its content stays clear of the bottom bar.
        when (selectedTab) {
            Tab.Contacts -> ContactsScreen(walletManager, sender, modifier, onSetReminders = { contactId ->
                activeContactId = contactId
                selectedTab = Tab.Reminders
            })
            // onClearContactFilter is the only path besides onSetReminders that changes
            // activeContactId.
            Tab.Reminders -> RemindersScreen(modifier, activeContactId, onClearContactFilter = { activeContactId = null })
            Tab.Wallet -> WalletScreen(walletManager, sender, modifier)
            Tab.Settings -> SettingsScreen(modifier)
            Tab.Info -> InfoScreen(modifier)
        }
    }
}
