package com.galrevio.app.ui.screens

import androidx.compose.runtime.State
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.galrevio.app.data.model.IncomingPairRequest
import com.galrevio.app.data.model.WalletState
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the click handler that signs an on-chain rejection and then drops the incoming request.
internal fun RejectPairRequestAction(
    request: IncomingPairRequest,
    rpc: SolanaRpcClient,
    programId: ByteArray,
    walletManager: com.galrevio.app.solana.WalletConnectionManager,
    sender: ActivityResultSender,
    wallet: State<WalletState>,
    scope: CoroutineScope
): () -> Unit {
    fun rejectRequest() {
        scope.launch {
            // Without a connected wallet key nothing is sent and the request stays listed.
            val walletAddress = wallet.value.publicKey ?: return@launch
            try {
                val userA = com.galrevio.app.solana.WalletConnectionManager.base58Decode(request.fromWalletAddress)
                val userB = com.galrevio.app.solana.WalletConnectionManager.base58Decode(walletAddress)

                val blockhash = rpc.getLatestBlockhash()
                val txBytes = TransactionBuilder.buildRejectPairRequest(userA, userB, blockhash, programId)
                // The returned signature is discarded; removal below does not depend on it.
                if (wallet.value.isEmbedded) {
                    EmbeddedWalletManager.signAndSendTransaction(txBytes)
                } else {
                    walletManager.signAndSendTransaction(sender, txBytes)
                }
            } catch (e: Exception) {}
            // Reached whether the send returned or threw, so the request is dropped either way.
            AppRepository.removeIncomingRequest(request.id)
        }
    }
    return ::rejectRequest
}
