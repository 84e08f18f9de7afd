/*
 * Returns a handler that, on each call, launches a coroutine that builds an accept transaction
 * from both wallet keys and a fresh blockhash, has the embedded or external wallet sign and send
 * it, then updates AppRepository. Wallet state is read when the handler runs, not when it is
 * built.
 */
package com.galrevio.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.galrevio.app.data.model.ContactRole
import com.galrevio.app.data.model.IncomingPairRequest
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.model.WalletState
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import com.galrevio.app.solana.WalletConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the click handler that signs an on-chain acceptance, stores the new caregiver contact
// and then drops the incoming request. A failed acceptance keeps the request listed.
internal fun AcceptPairRequestAction(
    request: IncomingPairRequest,
    rpc: SolanaRpcClient,
    programId: ByteArray,
    walletManager: WalletConnectionManager,
    sender: ActivityResultSender,
    wallet: State<WalletState>,
    scope: CoroutineScope,
    context: Context
): () -> Unit {
    fun acceptRequest() {
        scope.launch {
            // With no connected wallet the coroutine ends silently, with no toast.
            val walletAddress = wallet.value.publicKey ?: return@launch
            try {
                // The requester goes in as userA and this wallet as userB.
                val userA = WalletConnectionManager.base58Decode(request.fromWalletAddress)
                val userB = WalletConnectionManager.base58Decode(walletAddress)

                val blockhash = rpc.getLatestBlockhash()
                val txBytes = TransactionBuilder.buildAcceptPairRequest(userA, userB, blockhash, programId)
                // isEmbedded picks the signer: the in-app manager, or the external wallet reached
                // through sender.
                val signature = if (wallet.value.isEmbedded) {
                    EmbeddedWalletManager.signAndSendTransaction(txBytes)
                } else {
                    walletManager.signAndSendTransaction(sender, txBytes)
                }
                // A null signature adds no contact and leaves the request listed, to accept again.
                if (signature != null) {
                    // The returned contact's id is used to set its status, and a missing sender
                    // name becomes Unknown.
                    val contact = AppRepository.addContact(request.fromName ?: "Unknown", request.fromWalletAddress, ContactRole.Caregiver)
                    AppRepository.updateContactStatus(contact.id, PairStatus.Accepted)
                    AppRepository.removeIncomingRequest(request.id)
                }
            } catch (e: Exception) {
                // Any failure, including decoding or RPC, shows at most 100 characters of the
                // message, and a null message prints as null.
                Toast.makeText(context, "Error: ${e.message?.take(100)}", Toast.LENGTH_LONG).show()
            }
        }
    }
    return ::acceptRequest
}
