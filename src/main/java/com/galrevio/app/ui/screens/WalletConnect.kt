/*
 * Builds the Wallet tab in Compose from the repository's wallet flow, showing either the connected
 * wallet's card and actions or the create and connect choices. Screen state lives in remembered
 * MutableState values that are passed down to WalletChoiceButtons and to suspend helpers such as
 * connectWallet, which writes its error and clears its busy flag. Button actions run in the
 * rememberCoroutineScope scope, so they are cancelled when the screen leaves composition.
 */
package com.galrevio.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.ui.theme.MediumText
import com.galrevio.app.ui.theme.StatusRejected
import kotlinx.coroutines.launch
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.galrevio.app.solana.WalletConnectionManager

/**
 * Runs one connect attempt. A false result or a caught exception becomes the error text, using a
 * fixed text when the exception has no message. isConnecting is reset after the try/catch, so it
 * clears on both paths and the choice buttons turn back on. WalletChoiceButtons sets isConnecting
 * to true before this is launched.
 */
private suspend fun connectWallet(
    walletManager: WalletConnectionManager,
    sender: ActivityResultSender,
    errorMessage: MutableState<String?>,
    isConnecting: MutableState<Boolean>,
) {
    try {
        val success = walletManager.connect(sender)
        if (!success) errorMessage.value = "Could not connect. Is Phantom installed?"
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "Connection failed"
    }
    isConnecting.value = false
}

/**
 * The Wallet tab: the connected wallet's address and SOL balance with refresh, devnet airdrop and
 * disconnect; with no wallet, the same create and connect choices as onboarding.
 */
@Composable
fun WalletScreen(walletManager: WalletConnectionManager, sender: ActivityResultSender, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val wallet = AppRepository.wallet.collectAsState()
    val scope = rememberCoroutineScope()
    // isAirdropping disables only the airdrop button, while isCreating or isConnecting disables
    // both choice buttons.
    val isAirdropping = remember { mutableStateOf(false) }
    val isCreating = remember { mutableStateOf(false) }
    val isConnecting = remember { mutableStateOf(false) }
    // An empty string means no create error, whereas connectError uses null for the same meaning.
    val createError = remember { mutableStateOf("") }
    val connectError = remember { mutableStateOf<String?>(null) }
    // Remembered once and given the wallet State rather than a snapshot of its value. It is
    // invoked with whichever coroutine scope should own the refresh.
    val refreshBalance = remember { BalanceRefresh(wallet) }
    // Keyed on the public key, so a refresh runs when a key first appears and again whenever it
    // changes, cancelling the previous run. A null key skips it.
    LaunchedEffect(wallet.value.publicKey) { if (wallet.value.publicKey != null) refreshBalance(this) }

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Text("Wallet", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        val publicKey = wallet.value.publicKey
        // Both the connected flag and a non-null key are needed. Copying the key into a local lets
        // the smart cast make it non-null for the Text below.
        if (wallet.value.connected && publicKey != null) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(if (wallet.value.isEmbedded) "Embedded wallet" else "Connected wallet", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    Text(publicKey, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(12.dp))
                    // Four decimals in the default locale, so 1.5 shows as "1.5000 SOL". A null
                    // balance shows "-- SOL".
                    Text(
                        wallet.value.balance?.let { "%.4f SOL".format(it) } ?: "-- SOL",
                        style = MaterialTheme.typography.headlineMedium
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = { scope.launch { refreshBalance(this) } }) { Text("Refresh") }
                // The flag is set before the launch, so the button disables on the next
                // recomposition, and its label reads the same flag.
                Button(
                    onClick = {
                        isAirdropping.value = true
                        scope.launch { AirdropRequest(wallet, isAirdropping)(this) }
                    },
                    enabled = !isAirdropping.value
                ) { AirdropButtonLabel(isAirdropping) }
            }
            Spacer(Modifier.height(24.dp))
            TextButton(onClick = { disconnect(context, walletManager, wallet.value.isEmbedded) }) {
                Text("Disconnect", color = StatusRejected)
            }
        } else {
            Text("No wallet connected.", color = MediumText, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            // Shows connectError if it is set, otherwise createError unless it is empty. For
            // example, null and "" give null, so no error text appears. Each handler clears only
            // its own error before launching.
            WalletChoiceButtons(
                isCreating, isConnecting, connectError.value ?: createError.value.ifEmpty { null },
                onCreate = {
                    createError.value = ""
                    scope.launch { CreateWalletAction(context, createError, isCreating)(this) }
                },
                onConnect = {
                    connectError.value = null
                    scope.launch { connectWallet(walletManager, sender, connectError, isConnecting) }
                },
            )
        }
    }
}

/**
 * The create and connect choices, both off while either runs, with the error to show under them.
 */
@Composable
internal fun WalletChoiceButtons(
    isCreating: MutableState<Boolean>,
    isConnecting: MutableState<Boolean>,
    error: String?,
    onCreate: () -> Unit,
    onConnect: () -> Unit,
) {
    // The busy flag is set before the handler is called, so both buttons disable together. Whoever
    // owns the handler must reset it, as connectWallet does for isConnecting.
    Button(
        onClick = { isCreating.value = true; onCreate() },
        enabled = !isCreating.value && !isConnecting.value,
        modifier = Modifier.fillMaxWidth(),
    ) { CreateWalletButtonLabel(isCreating) }
    Spacer(Modifier.height(12.dp))
    OutlinedButton(
        onClick = { isConnecting.value = true; onConnect() },
        enabled = !isCreating.value && !isConnecting.value,
        modifier = Modifier.fillMaxWidth(),
    ) { ConnectButtonLabel(isConnecting) }
    // A null error adds nothing, not even the spacer.
    error?.let {
        Spacer(Modifier.height(16.dp))
        Text(it, color = StatusRejected, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Forgets the wallet; an embedded wallet's key is deleted from the device too. */
private fun disconnect(context: Context, walletManager: WalletConnectionManager, isEmbedded: Boolean) {
    // isEmbedded is read when Disconnect is clicked. For an external wallet, only the manager's
    // disconnect runs.
    walletManager.disconnect()
    if (isEmbedded) EmbeddedWalletManager.deleteWallet(context)
}
