/*
 * Renders a fixed, scrollable information page: a heading, four titled cards of English text, and
 * a version line. InfoScreen stacks these in a Column with spacers between them. InfoCard gives
 * every card the same rounded surface-variant look, with a bold title above the body. The only
 * state is the remembered scroll position, so the content changes only when these strings are
 * edited.
 */
package com.galrevio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrevio.app.ui.theme.MediumText

@Composable
fun InfoScreen(modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so it wraps the whole page. The horizontal
    // padding is applied outside verticalScroll, so the 20dp side inset stays fixed while the
    // content scrolls vertically.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // Explicit spacers, rather than one uniform arrangement, give uneven gaps: 16dp above the
        // heading, 24dp below it, and 12dp between cards.
        Spacer(Modifier.height(16.dp))
        Text("Info", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))

        InfoCard(
            title = "What is GalreVio?",
            body = "GalreVio lets you send timed care reminders to your loved ones through Solana blockchain. " +
                "When they confirm, you see the confirmation with a verifiable transaction link."
        )

        Spacer(Modifier.height(12.dp))

        // The steps are joined with \n inside one string, so they show as separate lines of a
        // single Text rather than as separate composables.
        InfoCard(
            title = "How does it work?",
            body = "1. Create a new embedded wallet (generated on-device, no extra app needed) " +
                "or connect an existing Solana wallet via Phantom\n" +
                "2. Add a contact by their wallet address\n" +
                "3. Send a pair request (on-chain)\n" +
                "4. Once accepted, set daily reminder times\n" +
                "5. At the scheduled time, a reminder is sent on-chain\n" +
                "6. Your contact confirms with one tap"
        )

        Spacer(Modifier.height(12.dp))

        InfoCard(
            title = "Who pays for transactions?",
            body = "You (the sender) pay for all transactions, including confirmations. " +
                "When you create a pair, you fund an escrow that covers your contact's confirm fees."
        )

        Spacer(Modifier.height(12.dp))

        InfoCard(
            title = "Is it secure?",
            body = "All transactions are processed through a verified Solana smart contract. " +
                "Your wallet keys never leave your device."
        )

        Spacer(Modifier.height(24.dp))
        // The version text is a literal in this file, not a value read at runtime.
        Text("GalreVio v0.4.0-mvp", color = MediumText, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * This is private to this file and takes only plain strings. All four cards on the page therefore
 * share one layout and differ only in title and body.
 */
@Composable
private fun InfoCard(title: String, body: String) {
    // The card fills the width and has 14dp corners. Its container colour comes from the theme's
    // surfaceVariant, so it follows light and dark schemes.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        // The 16dp inner padding and the 6dp gap separate the titleMedium heading from the smaller
        // bodyMedium text.
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
