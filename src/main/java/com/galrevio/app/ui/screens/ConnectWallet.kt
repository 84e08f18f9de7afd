package com.galrevio.app.ui.screens

import androidx.compose.runtime.MutableState

import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.galrevio.app.solana.WalletConnectionManager

private suspend fun connectWallet(walletManager: WalletConnectionManager, sender: ActivityResultSender, errorMessage: MutableState<String?>, isConnecting: MutableState<Boolean>) {
    try {
        // connect can fail by returning false as well as by throwing, so both paths set
        // errorMessage; isConnecting is reset after either.
        val success = walletManager.connect(sender)
        if (!success) errorMessage.value = "Could not connect. Is Phantom installed?"
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "Connection failed"
    }
    isConnecting.value = false
}
