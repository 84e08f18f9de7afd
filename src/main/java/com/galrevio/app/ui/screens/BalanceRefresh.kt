/*
 * Reads the current wallet's balance with a new SolanaRpcClient and stores it in AppRepository as
 * SOL. Any exception, including a null public key, leaves the stored balance unchanged.
 */
package com.galrevio.app.ui.screens

import androidx.compose.runtime.State
import com.galrevio.app.data.model.WalletState
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.SolanaRpcClient
import kotlinx.coroutines.CoroutineScope

internal class BalanceRefresh(
    private val wallet: State<WalletState>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val rpc = SolanaRpcClient()
            val lamports = rpc.getBalance(wallet.value.publicKey!!)
            AppRepository.updateBalance(lamports / 1_000_000_000.0)
        } catch (e: Exception) {
            // Balance refresh failures are ignored
        }
    }
}
