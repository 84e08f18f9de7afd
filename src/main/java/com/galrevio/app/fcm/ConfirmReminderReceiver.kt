/*
 * Handles the broadcast sent when the user confirms a reminder notification. It dismisses that
 * notification, then confirms the reminder with a signed on-chain transaction from the embedded
 * wallet, or through the relay server when that is not possible or fails. Both paths report to the
 * relay and then stamp the matching contact with a confirmation time and either a transaction
 * signature or a marker string, using the wallet and contact state that AppRepository holds.
 */
package com.galrevio.app.fcm

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import com.galrevio.app.solana.WalletConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConfirmReminderReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ConfirmReminder"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive action=${intent.action}")
        // Any other action is ignored, so the receiver reacts only to the confirm intent.
        if (intent.action != GalreVioMessagingService.ACTION_CONFIRM_REMINDER) return

        // The sender wallet is required. A missing reminderId is passed on as null, and
        // RelayClient then sends it as an empty string.
        val fromWallet = intent.getStringExtra("fromWallet") ?: return
        val reminderId = intent.getStringExtra("reminderId")
        val scheduledTime = intent.getLongExtra("scheduledTime", 0L)
        Log.d(TAG, "Confirmed reminder=$reminderId from=$fromWallet time=$scheduledTime")

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Dismisses the reminder notification before any network work starts.
        nm.cancel(GalreVioMessagingService.NOTIF_REMINDER)

        // Wallet state is read once, before the coroutine starts, and both paths use that
        // snapshot. With no public key the method ends here, after the notification has already
        // been dismissed.
        val state = AppRepository.wallet.value
        val myWallet = state.publicKey ?: return

        // onReceive returns as soon as this is launched, and the network and signing work
        // continues on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            // Try on-chain confirmation for embedded wallet
            if (state.isEmbedded && EmbeddedWalletManager.getPublicKeyBase58() != null) {
                try {
                    val rpc = SolanaRpcClient()
                    val programId = WalletConnectionManager.base58Decode(GalreVioConfig.PROGRAM_ID)
                    val fromPubKey = WalletConnectionManager.base58Decode(fromWallet)
                    val myPubKey = WalletConnectionManager.base58Decode(myWallet)
                    // A missing or zero time falls back to the current time in epoch seconds, for
                    // example 1700000000 rather than 1700000000000.
                    val scheduledTs = if (scheduledTime > 0) scheduledTime else System.currentTimeMillis() / 1000
                    val blockhash = rpc.getLatestBlockhash()
                    val tx = TransactionBuilder.buildConfirmReminder(fromPubKey, myPubKey, scheduledTs, blockhash, programId)
                    val signature = EmbeddedWalletManager.signAndSendTransaction(tx)
                    Log.d(TAG, "On-chain confirm_reminder tx: $signature")
                    // Report the confirmation and its signature to the relay
                    RelayClient.confirmReminder(reminderId, fromWallet, myWallet, signature)
                    // Record the confirmation on the sender's contact
                    val contact = AppRepository.contacts.value.find { it.walletAddress == fromWallet }
                    if (contact != null) {
                        AppRepository.updateContactConfirmation(contact.id, System.currentTimeMillis() / 1000, signature)
                    }
                    // This return skips the relay fallback. Only an exception thrown inside the
                    // try lets control reach the code below.
                    return@launch
                } catch (e: Exception) {
                    Log.e(TAG, "On-chain confirm failed: ${e.message}", e)
                }
            } else {
                Log.d(TAG, "Confirming via relay")
            }

            // Fallback: confirm via relay server
            RelayClient.confirmReminder(reminderId, fromWallet, myWallet)
            
            // Record the confirmation on the sender's contact
            val contact = AppRepository.contacts.value.find { it.walletAddress == fromWallet }
            if (contact != null) {
                // The relay path has no transaction, so this fixed string is stored where the
                // signature would go.
                AppRepository.updateContactConfirmation(contact.id, System.currentTimeMillis() / 1000, "relay-confirmed")
            }
        }
    }
}
