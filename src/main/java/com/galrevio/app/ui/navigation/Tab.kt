/*
 * Defines the five tab entries, pairing each with a visible label, an outlined Material icon and a
 * route string.
 */
package com.galrevio.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.ContactPhone
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Every route here starts with tab_, so none equals a Screen route such as main. Entries keep
 * their declaration order, which their ordinals and the entries list follow.
 */
enum class Tab(val label: String, val icon: ImageVector, val route: String) {
    Contacts("Contacts", Icons.Outlined.ContactPhone, "tab_contacts"),
    Reminders("Reminders", Icons.Outlined.Notifications, "tab_reminders"),
    Wallet("Wallet", Icons.Outlined.AccountBalanceWallet, "tab_wallet"),
    Settings("Settings", Icons.Outlined.Settings, "tab_settings"),
    Info("Info", Icons.Outlined.Info, "tab_info")
}
