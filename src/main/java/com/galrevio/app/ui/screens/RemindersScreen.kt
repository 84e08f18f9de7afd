/*
 * Shows the user's reminders, optionally narrowed to one contact, and lets them add a daily
 * reminder for that contact through a time-picker dialog. Wallet, contacts and reminders come from
 * AppRepository flows collected as Compose state, so the list, chip and empty messages recompose
 * whenever the repository emits. Adding is only offered while a contact id is given. Confirming
 * the dialog first stores the reminder in the repository. Then, when both a wallet public key and
 * the matching contact exist, it hands the reminder to ReminderScheduler for an embedded wallet or
 * to RelayClient otherwise.
 */
package com.galrevio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.fcm.RelayClient
import com.galrevio.app.solana.ReminderScheduler
import com.galrevio.app.ui.theme.MediumText

/**
 * A null activeContactId shows every reminder with no add button. The chip calls
 * onClearContactFilter, and it is up to the caller to pass null afterwards.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemindersScreen(
    modifier: Modifier = Modifier,
    activeContactId: String? = null,
    onClearContactFilter: () -> Unit,
) {
    // The context is read here during composition because the confirm lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    val wallet by AppRepository.wallet.collectAsState()
    val contacts by AppRepository.contacts.collectAsState()
    val allReminders by AppRepository.reminders.collectAsState()
    var showTimePicker by remember { mutableStateOf(false) }

    // This is null when the id matches no contact. The list is still filtered by the id, but the
    // chip is hidden and the empty message falls back to "this contact".
    val activeContact = activeContactId?.let { id -> contacts.firstOrNull { it.id == id } }
    // The filter is recomputed on every recomposition. Reminders are matched on contactId equal to
    // the raw id, even if no such contact exists.
    val reminders = if (activeContactId != null) allReminders.filter { it.contactId == activeContactId } else allReminders

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Reminders", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            // The add button needs a contact id, because the confirm handler passes
            // activeContactId to addReminder.
            if (activeContactId != null) {
                FloatingActionButton(
                    onClick = { showTimePicker = true },
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ) { Icon(Icons.Default.Add, "Add Reminder", modifier = Modifier.size(18.dp)) }
            }
        }

        // Contact filter chip, shown while the list is filtered by a contact
        if (activeContact != null) {
            Spacer(Modifier.height(8.dp))
            FilterChip(
                selected = true,
                onClick = onClearContactFilter,
                label = { Text(activeContact.name) },
                trailingIcon = {
                    Icon(Icons.Default.Close, contentDescription = "Clear filter", modifier = Modifier.size(16.dp))
                },
            )
        }
        Spacer(Modifier.height(16.dp))

        // There are two empty states, chosen by whether a filter is active: unfiltered points the
        // user to the bell icon, filtered points to the + button.
        if (activeContactId == null && reminders.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No reminders yet.\nTap the bell icon on a contact to set one.", color = MediumText, style = MaterialTheme.typography.bodyMedium)
            }
        } else if (activeContactId != null && reminders.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No reminders for ${activeContact?.name ?: "this contact"}.\nTap + to add one.", color = MediumText, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Reminder ids serve as item keys, so they must be unique within the list, since
                // LazyColumn rejects duplicate keys.
                items(reminders, key = { it.id }) { reminder ->
                    ReminderItem(reminder, contacts, activeContactId)
                }
            }
        }
    }

    // The id is checked again here so the dialog only renders while a contact is selected. Showing
    // it also needs the flag set by the add button.
    if (showTimePicker && activeContactId != null) {
        // The picker opens at 20:00 and displays a 12-hour clock, but TimePickerState.hour still
        // reports 0–23, so choosing 8 PM passes hour 20 below.
        val timePickerState = rememberTimePickerState(initialHour = 20, initialMinute = 0, is24Hour = false)
        // On confirm, the reminder is added to the repository first so its generated id can be
        // given to the scheduler or relay. If the wallet has no public key, or the contact has
        // vanished from the list, the reminder is only stored and nothing is scheduled. The dialog
        // closes in every case.
        AlertDialog(
            onDismissRequest = { showTimePicker = false },
            confirmButton = { TextButton(onClick = {
                val reminder = AppRepository.addReminder(
                    contactId = activeContactId,
                    hour = timePickerState.hour,
                    minute = timePickerState.minute,
                )
                val myWallet = wallet.publicKey
                val contact = contacts.firstOrNull { it.id == activeContactId }
                if (myWallet != null && contact != null) {
                    // isEmbedded picks the delivery path. Both paths receive the same reminder id,
                    // hour and minute, and differ only in where the reminder is registered and
                    // which wallet arguments they take.
                    if (wallet.isEmbedded) {
                        // Embedded wallet: schedule the reminder on the device
                        ReminderScheduler.scheduleReminder(
                            context = context,
                            reminderId = reminder.id,
                            contactId = contact.id,
                            contactWallet = contact.walletAddress,
                            userWallet = myWallet,
                            hour = timePickerState.hour,
                            minute = timePickerState.minute,
                        )
                    } else {
                        // Otherwise register the reminder with the relay
                        RelayClient.registerReminder(
                            reminderId = reminder.id,
                            userAWallet = myWallet,
                            userBWallet = contact.walletAddress,
                            hour = timePickerState.hour,
                            minute = timePickerState.minute,
                        )
                    }
                }
                showTimePicker = false
            }) { Icon(Icons.Default.Check, "Confirm", modifier = Modifier.size(18.dp)) } },
            dismissButton = { TextButton(onClick = { showTimePicker = false }) { Icon(Icons.Default.Close, "Cancel", modifier = Modifier.size(18.dp)) } },
            title = { Text("Set daily reminder") },
            text = { TimePicker(state = timePickerState) },
        )
    }
}
