/*
 * Renders one contact as a card. The top section shows the name with a rename button, a role
 * badge, the wallet address, the pairing status with an optional low-escrow warning, the last
 * confirmation time and a transaction link; a row of action icon buttons sits at the bottom.
 * ContactCard keeps no state of its own and reads everything from the Contact and the flags it is
 * given. Button presses go back through the callback lambdas, so the caller does the renaming,
 * pairing, reminders, top-up and deletion. The one exception is the transaction link, which starts
 * a view intent itself. Private helpers draw the icons, badge and chips, and each picks its label
 * and colour from an enum with an exhaustive when.
 */
package com.galrevio.app.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrevio.app.data.model.Contact
import com.galrevio.app.data.model.ContactRole
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.ui.theme.CardBg
import com.galrevio.app.ui.theme.DividerColor
import com.galrevio.app.ui.theme.DarkText
import com.galrevio.app.ui.theme.Lavender
import com.galrevio.app.ui.theme.Sage
import com.galrevio.app.ui.theme.StatusAccepted
import com.galrevio.app.ui.theme.StatusPending
import com.galrevio.app.ui.theme.StatusRejected
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * onTopUp and onRename default to no-ops, and showTopUpButton and escrowLow default to false, so a
 * caller that leaves them out gets no top-up button and no low-escrow chip.
 */
@Composable
fun ContactCard(
    contact: Contact,
    onPairRequest: () -> Unit,
    onSetReminders: () -> Unit,
    onDelete: () -> Unit,
    onTopUp: () -> Unit = {},
    onRename: () -> Unit = {},
    showTopUpButton: Boolean = false,
    escrowLow: Boolean = false
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Name, rename button and role badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = contact.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Edit name pencil
                IconButton(onClick = onRename, modifier = Modifier.size(28.dp)) {
                    RenameIcon()
                }
                // The weighted spacer takes the width left in the row and pushes the role badge to
                // the right edge; the name and pencil are measured first, so a long name shrinks
                // this gap.
                Spacer(modifier = Modifier.weight(1f))
                RoleBadge(contact.role)
            }

            Spacer(modifier = Modifier.height(8.dp))
            // Addresses are kept to one line and cut with an ellipsis at the end, so the card
            // height does not grow with address length.
            Text(
                text = contact.walletAddress,
                style = MaterialTheme.typography.bodySmall,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // Status chip
            Spacer(modifier = Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusChip(status = contact.pairStatus)
                // Both conditions must hold: a contact flagged escrowLow but still Pending or
                // Rejected shows only its status chip.
                if (escrowLow && contact.pairStatus == PairStatus.Accepted) {
                    Spacer(modifier = Modifier.width(6.dp))
                    LowEscrowChip()
                }
            }

            if (contact.lastConfirmationTime != null) {
                Spacer(modifier = Modifier.height(6.dp))
                // The timestamp is multiplied by 1000 on the next line because Date takes
                // milliseconds, so the stored value is read as seconds since the epoch (1_000_000
                // becomes 1_000_000_000 ms). Month names follow the device locale.
                val formatter = SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault())
                val timeStr = formatter.format(Date(contact.lastConfirmationTime * 1000))
                Text(
                    text = "Last confirmed: $timeStr",
                    style = MaterialTheme.typography.bodySmall
                )
            }

            if (contact.lastConfirmationTx != null) {
                // The context is read only in this branch, and the click lambda captures it
                // together with the URL built on the next line from the transaction signature.
                val context = LocalContext.current
                val solscanUrl = GalreVioConfig.solscanUrl(contact.lastConfirmationTx)
                Spacer(modifier = Modifier.height(2.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable {
                        // Opens the explorer page in whatever app handles ACTION_VIEW for that
                        // URI; no callback is involved.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(solscanUrl)))
                    }
                ) {
                    Icon(
                        Icons.Outlined.Link,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Sage
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "View on Solscan",
                        color = Sage,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider(color = DividerColor)
            Spacer(modifier = Modifier.height(8.dp))

            // Bottom buttons — SpaceEvenly for even spacing
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Pairing can be requested only for a Recipient whose request was Rejected.
                // Caregiver with Rejected, or Recipient with Pending, gives a disabled button
                // showing the faded LinkOff icon.
                val isRecipientRejected = contact.pairStatus == PairStatus.Rejected &&
                    contact.role == ContactRole.Recipient
                IconButton(
                    onClick = onPairRequest,
                    enabled = isRecipientRejected
                ) {
                    PairRequestIcon(isRecipientRejected)
                }

                IconButton(onClick = onSetReminders) {
                    SetRemindersIcon()
                }

                // With the top-up button hidden the row holds three buttons; SpaceEvenly spreads
                // whichever three or four are present across the full width.
                if (showTopUpButton) {
                    IconButton(onClick = onTopUp) {
                        TopUpIcon()
                    }
                }

                IconButton(onClick = onDelete) {
                    DeleteIcon()
                }
            }
        }
    }
}

/**
 * One flag picks the icon, the accessibility text and the alpha together, so the disabled look
 * always matches the IconButton's enabled state.
 */
@Composable
private fun PairRequestIcon(enabled: Boolean) {
    // Disconnected = disabled, Link = enabled
    Icon(
        if (enabled) Icons.Outlined.Link else Icons.Outlined.LinkOff,
        contentDescription = if (enabled) "Request pairing" else "Pairing",
        modifier = Modifier.size(20.dp),
        tint = if (enabled) Sage else Sage.copy(alpha = 0.4f)
    )
}

@Composable
private fun RenameIcon() {
    // At 18dp this is smaller than the 20dp action icons so it fits inside the 28dp button beside
    // the name.
    Icon(
        Icons.Outlined.Edit,
        contentDescription = "Rename",
        modifier = Modifier.size(18.dp),
        tint = Color(0xFF8A7E72)
    )
}

@Composable
private fun SetRemindersIcon() {
    // Calendar icon
    Icon(
        Icons.Outlined.CalendarMonth,
        contentDescription = "Set reminders",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFF8A7E72)
    )
}

@Composable
private fun TopUpIcon() {
    // Hospital/cross icon
    Icon(
        Icons.Outlined.LocalHospital,
        contentDescription = "Fund contact escrow",
        modifier = Modifier.size(20.dp),
        tint = Sage
    )
}

@Composable
private fun DeleteIcon() {
    Icon(
        Icons.Outlined.Delete,
        contentDescription = "Delete",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFF8A7E72)
    )
}

@Composable
private fun RoleBadge(role: ContactRole) {
    // The when has no else branch, so adding a ContactRole value stops this from compiling until
    // the new role gets a label and colour.
    val (label, color) = when (role) {
        ContactRole.Caregiver -> "Caregiver" to Sage
        ContactRole.Recipient -> "Care recipient" to Lavender
    }
    // The role colour is used at 20% alpha as the fill, while the label stays in DarkText for
    // contrast.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = color.copy(alpha = 0.2f)
    ) {
        // The text colour is fixed rather than taken from the role, so both badges read the same
        // against their tinted fills.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = DarkText,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun LowEscrowChip() {
    // Uses the same 8dp shape, 15% fill and padding as StatusChip, with the pending colour, so it
    // reads as a matching chip beside the status.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = StatusPending.copy(alpha = 0.15f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.Warning,
                contentDescription = "Low escrow",
                modifier = Modifier.size(12.dp),
                tint = StatusPending
            )
            // The gap is narrow because the icon is only 12dp and the label is one short word.
            Spacer(modifier = Modifier.width(2.dp))
            Text(
                text = "Low",
                color = StatusPending,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun StatusChip(status: PairStatus) {
    // Like RoleBadge, this exhaustive when must cover every PairStatus value. Unlike the badge,
    // the text uses the full status colour while the fill uses the same colour at 15% alpha.
    val (text, color) = when (status) {
        PairStatus.Pending -> "Pending" to StatusPending
        PairStatus.Accepted -> "Accepted" to StatusAccepted
        PairStatus.Rejected -> "Rejected" to StatusRejected
    }
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = color.copy(alpha = 0.15f)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
