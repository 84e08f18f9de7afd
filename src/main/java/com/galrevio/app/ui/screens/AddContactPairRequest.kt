/*
 * Sends the on-chain pair request for a newly added contact. It decodes both parties' base58 keys,
 * fetches a recent blockhash and builds the create-pair-request transaction with the configured
 * escrow amount. Either the embedded wallet or the external wallet adapter then signs and sends
 * it. Results go back only through the shared Compose states, the repository and the callback.
 */
package com.galrevio.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.galrevio.app.data.model.Contact
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.model.WalletState
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import com.galrevio.app.solana.WalletConnectionManager

/**
 * Always clears isSending and calls onContactAdded, even with no public key or after a caught
 * failure, which a toast shows; the contact becomes Pending only when a signature comes back.
 */
internal suspend fun sendContactPairRequest(rpc: SolanaRpcClient, programId: ByteArray, walletManager: WalletConnectionManager, sender: ActivityResultSender, contact: Contact, onContactAdded: (String) -> Unit, wallet: State<WalletState>, address: MutableState<String>, isSending: MutableState<Boolean>, context: Context) {
    // Send on-chain pair request
    wallet.value.publicKey?.let { myPubKey ->
        try {
            val userA = WalletConnectionManager.base58Decode(myPubKey)
            // The typed address is trimmed so stray spaces from pasting never reach the decoder;
            // userA is always the signer's own key.
            val userB = WalletConnectionManager.base58Decode(address.value.trim())
            // Fetched just before building, so the transaction carries a fresh blockhash.
            val blockhash = rpc.getLatestBlockhash()
            val tx = TransactionBuilder.buildCreatePairRequest(
                userA = userA, userB = userB,
                escrowAmount = GalreVioConfig.ESCROW_AMOUNT_LAMPORTS,
                recentBlockhash = blockhash, programId = programId,
            )
            // isEmbedded picks the signer, and only the external path uses the activity sender.
            val txSig = if (wallet.value.isEmbedded) {
                EmbeddedWalletManager.signAndSendTransaction(tx)
            } else {
                walletManager.signAndSendTransaction(sender, tx)
            }
            // A null signature leaves the contact's status unchanged and shows no toast.
            if (txSig != null) {
                AppRepository.updateContactStatus(contact.id, PairStatus.Pending)
            }
        } catch (e: Exception) {
            // The message is cut to 100 characters; a null message renders as "Error: null".
            Toast.makeText(context, "Error: ${e.message?.take(100)}", Toast.LENGTH_LONG).show()
        }
    }
    isSending.value = false
    onContactAdded(contact.id)
}
