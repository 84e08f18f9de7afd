package com.galrevio.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galrevio.app.solana.EmbeddedWalletManager
import kotlinx.coroutines.CoroutineScope

/**
 * Runs EmbeddedWalletManager.createAndFund and clears the isCreating flag on completion.
 * Errors are shown in the shared errorMessage field.
 */
internal class CreateWalletAction(
    private val context: Context,
    private val errorMessage: MutableState<String>,
    private val isCreating: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Any Exception is caught; a null message falls back to the generic failure text.
        try { EmbeddedWalletManager.createAndFund(context) }
        catch (e: Exception) { errorMessage.value = e.message ?: "Wallet creation failed" }
        // Runs after success or a caught exception, so the creating state ends either way.
        isCreating.value = false
    }
}
