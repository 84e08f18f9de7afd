/*
 * Requests a devnet airdrop for the current wallet, waits two seconds, then reads the balance back
 * and stores it in AppRepository as SOL. Any exception, including a null public key, skips the
 * remaining steps, and isAirdropping is reset to false in every case.
 */
package com.galrevio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galrevio.app.data.model.WalletState
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.SolanaRpcClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class AirdropRequest(
    private val wallet: State<WalletState>,
    private val isAirdropping: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val rpc = SolanaRpcClient()
            rpc.requestAirdrop(wallet.value.publicKey!!)
            // Refresh balance after airdrop
            delay(2000)
            val lamports = rpc.getBalance(wallet.value.publicKey!!)
            // Divides lamports by 1e9 to get SOL, so 1_500_000_000 lamports becomes 1.5.
            AppRepository.updateBalance(lamports / 1_000_000_000.0)
        } catch (e: Exception) {
            // Airdrop failures are ignored
        }
        isAirdropping.value = false
    }
}
