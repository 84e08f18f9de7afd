/*
 * Creates and funds an embedded wallet, reporting any exception through errorMessage.
 */
package com.galrevio.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.galrevio.app.solana.EmbeddedWalletManager

internal suspend fun createEmbeddedWallet(context: Context, errorMessage: MutableState<String?>, isCreating: MutableState<Boolean>) {
    try {
        EmbeddedWalletManager.createAndFund(context)
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "Wallet creation failed"
    }
    // Runs after success or failure alike.
    isCreating.value = false
}
