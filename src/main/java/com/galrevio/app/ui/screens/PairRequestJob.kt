/*
 * Sends a pair request from the connected wallet to a given address as a suspendable job. It first
 * looks up whether the pair account already exists on-chain; if it does, it copies that status to
 * the local contact and sends nothing. Otherwise it builds a create_pair_request transaction with
 * a fresh blockhash and signs and sends it through either the embedded wallet or the external
 * wallet adapter. When a signature comes back, it marks the contact Pending.
 */
package com.galrevio.app.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.State
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.galrevio.app.data.model.Contact
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.model.WalletState
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.solana.PairAccountReader
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import com.galrevio.app.solana.WalletConnectionManager

class PairRequestJob(
    private val address: String,
    private val rpc: SolanaRpcClient,
    private val programId: ByteArray,
    private val contact: Contact,
    private val context: Context,
    private val walletManager: WalletConnectionManager,
    private val sender: ActivityResultSender,
    private val walletState: State<WalletState>
) {
    suspend fun run() {
        // Without a connected public key the job returns silently, before any RPC call and without
        // showing a toast.
        val myWallet = walletState.value.publicKey ?: return
        try {
            Log.d("PairRequest", "Building tx: userA=$myWallet userB=$address")
            val userA = WalletConnectionManager.base58Decode(myWallet)
            // The counterparty comes from the address parameter, not from contact.walletAddress;
            // the contact is used only for its id when its status is updated.
            val userB = WalletConnectionManager.base58Decode(address)

            // Check if pair already exists on-chain first
            val existingStatus = PairAccountReader.readPairStatus(rpc, userA, userB, programId)
            // Any non-null status found on-chain is written to the contact and ends the job, so no
            // blockhash is fetched and nothing is signed or paid for.
            if (existingStatus != null) {
                AppRepository.updateContactStatus(contact.id, existingStatus)
                Toast.makeText(context,
                    "Pair already exists on-chain (${existingStatus.name}) — synced", Toast.LENGTH_LONG).show()
                return
            }

            // The blockhash is fetched only after the lookup, right before building, so it is as
            // recent as possible when the wallet signs.
            val blockhash = rpc.getLatestBlockhash()
            Log.d("PairRequest", "Blockhash: $blockhash")
            val txBytes = TransactionBuilder.buildCreatePairRequest(
                userA, userB, GalreVioConfig.ESCROW_AMOUNT_LAMPORTS, blockhash, programId
            )
            Log.d("PairRequest", "Tx built, size=${txBytes.size}, signing...")
            // isEmbedded picks the signer, and only the external wallet path needs the
            // ActivityResultSender.
            val sig = if (walletState.value.isEmbedded) {
                EmbeddedWalletManager.signAndSendTransaction(txBytes)
            } else {
                walletManager.signAndSendTransaction(sender, txBytes)
            }
            Log.d("PairRequest", "Result sig=$sig")
            // A null signature leaves the contact status unchanged and only reports the failure.
            if (sig != null) {
                AppRepository.updateContactStatus(contact.id, PairStatus.Pending)
                Toast.makeText(context, "Pair request sent!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Transaction failed (sig=null)", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Exceptions from decoding, either RPC call, building or signing all land here; the
            // toast shows at most 100 characters of the message, so a 250-character error is cut
            // to its first 100.
            Log.e("PairRequest", "Failed", e)
            Toast.makeText(context, "Error: ${e.message?.take(100)}", Toast.LENGTH_LONG).show()
        }
    }
}
