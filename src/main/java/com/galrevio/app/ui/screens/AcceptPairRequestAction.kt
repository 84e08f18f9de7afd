package com.galrevio.app.ui.screens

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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the click handler that signs an on-chain acceptance, stores the new caregiver contact
// and then drops the incoming request.
internal fun AcceptPairRequestAction(
    request: IncomingPairRequest,
    rpc: SolanaRpcClient,
    programId: ByteArray,
    walletManager: com.galrevio.app.solana.WalletConnectionManager,
    sender: ActivityResultSender,
    wallet: State<WalletState>,
    scope: CoroutineScope
): () -> Unit {
    fun acceptRequest() {
        scope.launch {
            // Without a connected wallet key the coroutine ends here, before the try, so the
            // request stays listed.
            val walletAddress = wallet.value.publicKey ?: return@launch
            try {
                val userA = com.galrevio.app.solana.WalletConnectionManager.base58Decode(request.fromWalletAddress)
                val userB = com.galrevio.app.solana.WalletConnectionManager.base58Decode(walletAddress)

                val blockhash = rpc.getLatestBlockhash()
                val txBytes = TransactionBuilder.buildAcceptPairRequest(userA, userB, blockhash, programId)
                val signature = if (wallet.value.isEmbedded) {
                    EmbeddedWalletManager.signAndSendTransaction(txBytes)
                } else {
                    walletManager.signAndSendTransaction(sender, txBytes)
                }
                // A null signature adds no contact but still falls through to the removal below.
                if (signature != null) {
                    val contact = AppRepository.addContact(request.fromName ?: "Unknown", request.fromWalletAddress, ContactRole.Caregiver)
                    AppRepository.updateContactStatus(contact.id, PairStatus.Accepted)
                }
            } catch (e: Exception) {}
            // Runs after success, a null signature or any caught exception alike, so the request
            // always leaves the list once a wallet key exists.
            AppRepository.removeIncomingRequest(request.id)
        }
    }
    return ::acceptRequest
}
