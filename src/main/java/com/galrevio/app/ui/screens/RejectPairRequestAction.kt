/*
 * Returns a handler that, on each call, launches a coroutine that builds a reject transaction from
 * the requester's and this wallet's keys plus a fresh blockhash, has the chosen wallet sign and
 * send it, and removes the request from AppRepository on success. No contact is created.
 */
package com.galrevio.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.galrevio.app.data.model.IncomingPairRequest
import com.galrevio.app.data.model.WalletState
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import com.galrevio.app.solana.WalletConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the click handler that signs an on-chain rejection and then drops the incoming request.
// A failed rejection keeps the request listed, as it is still pending on chain.
internal fun RejectPairRequestAction(
    request: IncomingPairRequest,
    rpc: SolanaRpcClient,
    programId: ByteArray,
    walletManager: WalletConnectionManager,
    sender: ActivityResultSender,
    wallet: State<WalletState>,
    scope: CoroutineScope,
    context: Context
): () -> Unit {
    fun rejectRequest() {
        scope.launch {
            // Without a connected public key nothing is sent and no message is shown.
            val walletAddress = wallet.value.publicKey ?: return@launch
            try {
                val userA = WalletConnectionManager.base58Decode(request.fromWalletAddress)
                val userB = WalletConnectionManager.base58Decode(walletAddress)

                // A new blockhash is fetched on each tap, so each retry builds a fresh
                // transaction.
                val blockhash = rpc.getLatestBlockhash()
                val txBytes = TransactionBuilder.buildRejectPairRequest(userA, userB, blockhash, programId)
                // The request is dropped only when a signature comes back.
                val signature = if (wallet.value.isEmbedded) {
                    // Embedded wallets sign in-app, and otherwise the external wallet is reached
                    // through sender.
                    EmbeddedWalletManager.signAndSendTransaction(txBytes)
                } else {
                    walletManager.signAndSendTransaction(sender, txBytes)
                }
                if (signature != null) AppRepository.removeIncomingRequest(request.id)
            } catch (e: Exception) {
                // Exceptions from decoding, RPC or signing are caught here, and the message is cut
                // to 100 characters.
                Toast.makeText(context, "Error: ${e.message?.take(100)}", Toast.LENGTH_LONG).show()
            }
        }
    }
    return ::rejectRequest
}
