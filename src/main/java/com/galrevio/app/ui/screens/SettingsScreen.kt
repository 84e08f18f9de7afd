/*
 * Edits the two auto top-up settings held by AppRepository. The switch writes its value straight
 * to the repository. The amount field keeps its own text and writes only values that parse to a
 * positive number, converted from SOL to lamports.
 */
package com.galrevio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.ui.theme.MediumText
import kotlin.math.roundToLong

/** Auto top-up on or off, and its amount, entered in SOL and stored in lamports. */
@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    val settings by AppRepository.settings.collectAsState()
    // The text is seeded once from the stored lamports, so 10,000,000 lamports shows as "0.01".
    // Since remember has no key, later changes to the stored amount do not rewrite the field.
    var amountText by remember { mutableStateOf((settings.autoTopUpLamports / 1_000_000_000.0).toString()) }

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Text("Settings", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Auto top-up", style = MaterialTheme.typography.titleMedium)
                Text("Refill a contact's escrow when a reminder finds it low.", color = MediumText, style = MaterialTheme.typography.bodyMedium)
            }
            Switch(checked = settings.autoTopUpEnabled, onCheckedChange = { AppRepository.setAutoTopUpEnabled(it) })
        }
        Spacer(Modifier.height(16.dp))
        // Every keystroke updates the text, but only a positive number is stored, multiplied by
        // 10^9 and rounded to whole lamports: "0.05" stores 50,000,000. Empty text, ".", "0", "-1"
        // or "NaN" keep the last stored amount, so the field can show text that differs from what
        // is saved.
        OutlinedTextField(
            value = amountText,
            onValueChange = { text ->
                amountText = text
                text.toDoubleOrNull()?.takeIf { it > 0 }?.let { AppRepository.setAutoTopUpAmount((it * 1_000_000_000).roundToLong()) }
            },
            label = { Text("Top-up amount (SOL)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
