/*
 * Renders one reminder as a card row with an optional contact name, the scheduled time and its
 * state, plus a switch and a delete button. ReminderItem finds the reminder's contact by id and
 * passes both to reminderCardContent, which builds the card's body. Each control acts on up to
 * three places in turn: AppRepository's local data, RelayClient, and ReminderScheduler's on-device
 * work. The values shown and used in the handlers come from the reminder passed in at composition,
 * not from a fresh read.
 */
package com.galrevio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrevio.app.data.model.Contact
import com.galrevio.app.data.model.Reminder
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.fcm.RelayClient
import com.galrevio.app.solana.ReminderScheduler
import com.galrevio.app.ui.theme.CardBg
import com.galrevio.app.ui.theme.LightText
import com.galrevio.app.ui.theme.Sage
import com.galrevio.app.ui.theme.StatusAccepted

/**
 * Returns the Card's body as a lambda with a ColumnScope receiver. LocalContext is read inside the
 * lambda, so it resolves when the Card composes the content, and both click handlers capture that
 * context.
 */
private fun reminderCardContent(reminder: Reminder, activeContactId: String?, contact: Contact?): @Composable ColumnScope.() -> Unit = {
        val context = LocalContext.current
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the text column take the width left over after the switch, the spacer
            // and the 32 dp button.
            Column(modifier = Modifier.weight(1f)) {
                // The contact name is only shown when reminders of all contacts are listed
                if (activeContactId == null && contact != null) {
                    Text(
                        text = contact.name,
                        style = MaterialTheme.typography.bodySmall,
                        color = Sage,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                }
                // Each number is zero-padded to two digits, so hour 7 and minute 5 show as 07:05.
                Text(
                    text = "%02d:%02d".format(reminder.scheduledTimeHour, reminder.scheduledTimeMinute),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold
                )
                // The label and its color follow the same enabled flag as the switch.
                Text(
                    text = if (reminder.enabled) "Active" else "Paused",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (reminder.enabled) StatusAccepted else LightText
                )
            }
            // Both the local repository and the relay are updated. The relay receives the negation
            // of the captured enabled value, so a paused reminder sends true. An embedded wallet's
            // reminder runs on the device, so pausing cancels its work and resuming schedules it.
            Switch(
                checked = reminder.enabled,
                onCheckedChange = {
                    AppRepository.toggleReminder(reminder.id)
                    RelayClient.updateReminderEnabled(reminder.id, !reminder.enabled)
                    val wallet = AppRepository.wallet.value
                    if (wallet.isEmbedded) {
                        // Here reminder.enabled is the value from before the toggle, so true means
                        // the reminder was active and is being paused. Resuming schedules work
                        // only when the wallet has a public key and a contact was found. Otherwise
                        // the repository and relay still change, but no local work is scheduled.
                        if (reminder.enabled) ReminderScheduler.cancelReminder(context, reminder.id)
                        else if (wallet.publicKey != null && contact != null) ReminderScheduler.scheduleReminder(
                            context, reminder.id, contact.id, contact.walletAddress, wallet.publicKey,
                            reminder.scheduledTimeHour, reminder.scheduledTimeMinute,
                        )
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedTrackColor = MaterialTheme.colorScheme.primary,
                    checkedThumbColor = MaterialTheme.colorScheme.onPrimary
                )
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Deletion clears the reminder in the repository and the relay, and it cancels
            // scheduled work for any wallet type, not only embedded ones.
            IconButton(
                onClick = {
                    AppRepository.deleteReminder(reminder.id)
                    RelayClient.deleteReminder(reminder.id)
                    ReminderScheduler.cancelReminder(context, reminder.id)
                },
                modifier = Modifier.size(32.dp)
            ) {
                // The 18 dp icon sits inside the 32 dp button, so the area around the icon still
                // counts as part of the tap target.
                Icon(
                    Icons.Outlined.Delete,
                    contentDescription = "Delete reminder",
                    modifier = Modifier.size(18.dp),
                    tint = LightText
                )
            }
        }
    }

/**
 * One reminder of the Reminders list, with the name of its contact looked up in [contacts].
 */
@Composable
internal fun ReminderItem(reminder: Reminder, contacts: List<Contact>, activeContactId: String?) {
    // The contact is the first one whose id equals reminder.contactId, or null when none matches.
    // A null contact hides the name and keeps resuming from scheduling local work.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CardBg),
        content = reminderCardContent(reminder, activeContactId, contacts.firstOrNull { it.id == reminder.contactId })
    )
}
