/*
 * Runs the same pair-request flow as a no-argument callback for UI events, with the counterparty
 * taken from contact.walletAddress. Each call launches a coroutine in the supplied scope, so the
 * caller returns at once and the work runs until done or until that scope is cancelled. Feedback
 * is limited to errors and an already-existing pair; a successful send only updates the contact to
 * Pending.
 */
package com.galrevio.app.ui.screens

import android.content.Context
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds a create_pair_request transaction, signs it with the
 * connected wallet, and sends it on-chain.
 */
class PairRequestLauncher(
    private val scope: CoroutineScope,
    private val contact: Contact,
    private val rpc: SolanaRpcClient,
    private val programId: ByteArray,
    private val context: Context,
    private val walletManager: WalletConnectionManager,
    private val sender: ActivityResultSender,
    private val walletState: State<WalletState>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A missing public key ends only this coroutine, with no message to the user.
            val myWallet = walletState.value.publicKey ?: return@launch
            try {
                val userA = WalletConnectionManager.base58Decode(myWallet)
                val userB = WalletConnectionManager.base58Decode(contact.walletAddress)

                // Check if pair already exists on-chain first
                val existingStatus = PairAccountReader.readPairStatus(rpc, userA, userB, programId)
                // An existing pair account is synced to the contact, and nothing is signed or
                // sent.
                if (existingStatus != null) {
                    AppRepository.updateContactStatus(contact.id, existingStatus)
                    Toast.makeText(context,
                        "Pair already on-chain (${existingStatus.name}) — synced", Toast.LENGTH_LONG).show()
                    return@launch
                }

                // Fetched after the lookup so the blockhash is as recent as possible when the
                // transaction is signed.
                val blockhash = rpc.getLatestBlockhash()
                val txBytes = TransactionBuilder.buildCreatePairRequest(
                    userA, userB, GalreVioConfig.ESCROW_AMOUNT_LAMPORTS, blockhash, programId
                )
                val sig = if (walletState.value.isEmbedded) {
                    EmbeddedWalletManager.signAndSendTransaction(txBytes)
                } else {
                    walletManager.signAndSendTransaction(sender, txBytes)
                }
                // A null signature leaves the contact status unchanged and shows nothing.
                if (sig != null) {
                    AppRepository.updateContactStatus(contact.id, PairStatus.Pending)
                }
            } catch (e: Exception) {
                // Catches failures from every step; the message is trimmed to 100 characters, and
                // a null message prints as "null".
                Toast.makeText(context, "Error: ${e.message?.take(100)}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
