/*
 * Drives the onboarding wallet step. Button callbacks launch either embedded-wallet creation or an
 * external connect on a scope tied to the composition. Each path reports failure through the
 * shared errorMessage state and clears its own busy flag when done. Navigation is never triggered
 * by those coroutines directly. It happens only through a LaunchedEffect that watches the
 * repository's wallet state together with the connecting flag.
 */
package com.galrevio.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.ui.theme.MediumText
import kotlinx.coroutines.launch

import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.galrevio.app.solana.WalletConnectionManager

/**
 * A false result and a thrown exception both end up as an error message, and isConnecting is reset
 * in every case.
 */
private suspend fun connectWallet(walletManager: WalletConnectionManager, sender: ActivityResultSender, errorMessage: MutableState<String?>, isConnecting: MutableState<Boolean>) {
    try {
        val success = walletManager.connect(sender)
        if (!success) errorMessage.value = "Could not connect. Is Phantom installed?"
    } catch (e: Exception) {
        // Exceptions without a message fall back to a fixed text, so the error line is never left
        // blank after a failure.
        errorMessage.value = e.message ?: "Connection failed"
    }
    // Clearing this flag last lets the LaunchedEffect below re-run and, if the wallet is now
    // connected, move on.
    isConnecting.value = false
}

/**
 * Onboarding's wallet step: create an embedded wallet or connect an existing one; the flow goes
 * on once AppRepository's wallet is connected and an existing wallet's pairs are restored.
 */
@Composable
fun OnboardingWalletScreen(walletManager: WalletConnectionManager, sender: ActivityResultSender, onConnected: () -> Unit) {
    val context = LocalContext.current
    val wallet by AppRepository.wallet.collectAsState()
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isCreating = remember { mutableStateOf(false) }
    val isConnecting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on both values, so onConnected waits until an in-flight connect has returned even if
    // the wallet reports connected earlier; it fires again if either key changes while still
    // connected.
    LaunchedEffect(wallet.connected, isConnecting.value) { if (wallet.connected && !isConnecting.value) onConnected() }
    OnboardingColumn {
        Text("Set up your wallet", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Reminders and confirmations are signed by your Solana wallet.", color = MediumText, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(32.dp))
        // Each handler clears the previous error before launching, so a stale message never sits
        // beside a new attempt.
        WalletChoiceButtons(
            isCreating, isConnecting, errorMessage.value,
            onCreate = {
                errorMessage.value = null
                scope.launch { createEmbeddedWallet(context, errorMessage, isCreating) }
            },
            onConnect = {
                errorMessage.value = null
                scope.launch { connectWallet(walletManager, sender, errorMessage, isConnecting) }
            },
        )
    }
}
