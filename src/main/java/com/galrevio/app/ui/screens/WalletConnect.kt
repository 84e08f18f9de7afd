package com.galrevio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.galrevio.app.solana.WalletConnectionManager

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
        // Exceptions with a null message fall back to generic text.
        errorMessage.value = e.message ?: "Connection failed"
    }
    // Runs after success, a false result or any caught Exception, so the connecting flag is
    // cleared on each of those paths.
    isConnecting.value = false
}
