/*
 * Signs and sends an on-chain send_reminder transaction when the work fires, then tells the relay
 * and checks the escrow balance. The transaction is sent only when an embedded wallet key is
 * present. doWork reads the wallet addresses from the input data, decodes them to bytes and builds
 * the transaction with a fresh blockhash. It signs through EmbeddedWalletManager, then passes the
 * same rpcClient and decoded keys to maybeAutoTopUp. maybeAutoTopUp reads settings from
 * AppRepository, stores the escrow balance it finds and may send a second top-up transaction,
 * reporting the result through postNotification. Reminder failures make WorkManager retry; top-up
 * failures are only logged.
 */
package com.galrevio.app.solana

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.fcm.GalreVioMessagingService
import com.galrevio.app.fcm.RelayClient

/**
 * Sends an on-chain `send_reminder` transaction when a scheduled reminder fires,
 * notifies the relay, and then checks whether the escrow needs an auto top-up.
 *
 * Only embedded wallet users sign on-chain here; for Phantom wallet users the
 * relay server handles reminder delivery.
 */
class ReminderWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Missing any of the three string inputs fails the work permanently with no retry; hour
        // and minute fall back to -1 and are used only in the log line.
        val contactId = inputData.getString("contact_id") ?: return Result.failure()
        val contactWallet = inputData.getString("contact_wallet") ?: return Result.failure()
        val userWallet = inputData.getString("user_wallet") ?: return Result.failure()
        val hour = inputData.getInt("hour", -1)
        val minute = inputData.getInt("minute", -1)

        Log.d("ReminderWorker", "Firing reminder for $contactId at $hour:$minute")

        // On-chain send_reminder requires programmatic signing.
        // Detect Phantom vs embedded by checking if EmbeddedWalletManager has a key.
        val isEmbedded = EmbeddedWalletManager.hasExistingWallet(applicationContext)
            && EmbeddedWalletManager.getPublicKeyBase58() != null

        // Returning success rather than failure or retry means WorkManager does not run this work
        // again for non-embedded wallets.
        if (!isEmbedded) {
            Log.d("ReminderWorker", "Phantom wallet — relay server handles reminder delivery")
            return Result.success()
        }

        // Any exception from decoding, RPC, signing or the relay call becomes Result.retry(), so a
        // retry reruns the whole block with a new blockhash and timestamp.
        return try {
            val rpcClient = SolanaRpcClient()
            val programId = WalletConnectionManager.base58Decode(GalreVioConfig.PROGRAM_ID)
            val userA = WalletConnectionManager.base58Decode(userWallet)
            val userB = WalletConnectionManager.base58Decode(contactWallet)

            val blockhash = rpcClient.getLatestBlockhash()
            // The scheduled time sent on-chain is the current Unix time in seconds at firing, not
            // the hour and minute inputs. The relay gets the same value as a string, so both carry
            // one timestamp.
            val nowTimestamp = System.currentTimeMillis() / 1000

            val txBytes = TransactionBuilder.buildSendReminder(
                userA = userA,
                userB = userB,
                scheduledTime = nowTimestamp,
                recentBlockhash = blockhash,
                programId = programId
            )

            val txSignature = EmbeddedWalletManager.signAndSendTransaction(txBytes)
            Log.d("ReminderWorker", "On-chain send_reminder tx: $txSignature")

            // The contact id doubles as the relay's reminder id.
            RelayClient.notifyReminder(
                applicationContext,
                reminderId = contactId,
                userAWallet = userWallet,
                userBWallet = contactWallet,
                scheduledTime = nowTimestamp.toString()
            )
            Log.d("ReminderWorker", "FCM notification triggered via relay")

            // Top up the escrow if its balance has dropped too low.
            maybeAutoTopUp(rpcClient, programId, userA, userB, userWallet, contactWallet, contactId)

            // maybeAutoTopUp catches its own exceptions, so a failed top-up never turns this
            // success into a retry.
            Result.success()
        } catch (e: Exception) {
            Log.e("ReminderWorker", "On-chain send_reminder failed", e)
            Result.retry()
        }
    }

    /**
     * Fetches the escrow balance and, when auto top-up is enabled and the balance
     * is below GalreVioConfig.LOW_ESCROW_THRESHOLD_LAMPORTS, tops it up from the user's wallet. Failures are
     * logged and don't affect the reminder itself.
     */
    private suspend fun maybeAutoTopUp(
        rpcClient: SolanaRpcClient,
        programId: ByteArray,
        userA: ByteArray,
        userB: ByteArray,
        userWallet: String,
        contactWallet: String,
        contactId: String
    ) {
        try {
            // Init repository for direct access (we're in a worker, not ViewModel)
            AppRepository.initIfNeeded(applicationContext)
            // Reads the current snapshot of the settings flow once; changes made during this run
            // are not seen.
            val settings = AppRepository.settings.value

            if (!settings.autoTopUpEnabled) {
                Log.d("ReminderWorker", "Auto top-up disabled — skipping")
                return
            }

            // The escrow address depends on the order userA, userB, programId, and it must match
            // the order used by buildTopUpEscrow's accounts. The bump seed is ignored.
            val (escrowPda, _) = PdaDerivation.findEscrowPda(userA, userB, programId)
            val escrowAddressBase58 = WalletConnectionManager.base58Encode(escrowPda)
            val currentBalance = rpcClient.getBalance(escrowAddressBase58)
            // The fetched balance is stored for the contact even when no top-up follows.
            AppRepository.updateContactEscrowByWallet(contactWallet, currentBalance)

            // A balance exactly equal to the threshold counts as enough.
            if (currentBalance >= GalreVioConfig.LOW_ESCROW_THRESHOLD_LAMPORTS) {
                Log.d("ReminderWorker", "Escrow $currentBalance lamports OK — no top-up needed")
                return
            }

            val userBalance = rpcClient.getBalance(userWallet)
            val topUpAmount = settings.autoTopUpLamports
            val txFeeReserve = 10_000L  // ~0.00001 SOL tx fee
            // For example, a 50_000_000 lamport top-up needs 50_010_000. A wallet holding
            // 50_005_000 takes the failure branch below.
            val needed = topUpAmount + txFeeReserve
            if (userBalance < needed) {
                Log.w("ReminderWorker", "Wallet too low ($userBalance) for auto top-up ($needed)")
                postNotification(
                    "Auto top-up failed",
                    "Your wallet is too low to top up the escrow. Open GalreVio to fund it.",
                    solscanUrl = null,
                    notifId = NOTIF_TOPUP_FAILED
                )
                return
            }

            // A new blockhash is fetched instead of reusing the one from doWork, since time has
            // passed since the reminder transaction.
            val topUpBlockhash = rpcClient.getLatestBlockhash()
            val txBytes = TransactionBuilder.buildTopUpEscrow(
                userA = userA,
                userB = userB,
                amount = topUpAmount,
                recentBlockhash = topUpBlockhash,
                programId = programId
            )
            val txSignature = EmbeddedWalletManager.signAndSendTransaction(txBytes)
            Log.d("ReminderWorker", "Auto top-up tx: $txSignature")

            // Refresh balance after top-up
            val newBalance = rpcClient.getBalance(escrowAddressBase58)
            // The escrow balance is read again after sending and stored, replacing the value saved
            // before the top-up.
            AppRepository.updateContactEscrowByWallet(contactWallet, newBalance)

            postNotification(
                "Escrow auto top-up",
                "Topped up ${formatSol(topUpAmount)} SOL — confirmations covered.",
                solscanUrl = GalreVioConfig.solscanUrl(txSignature),
                notifId = NOTIF_TOPUP_SUCCESS
            )
        } catch (e: Exception) {
            Log.e("ReminderWorker", "Auto top-up failed", e)
        }
    }

    /**
     * Builds an auto-cancelling notification on the reminders channel. A tap opens the given URL
     * in a viewer activity only when solscanUrl is not null.
     */
    private fun postNotification(title: String, text: String, solscanUrl: String?, notifId: Int) {
        val builder = NotificationCompat.Builder(applicationContext, GalreVioMessagingService.CHANNEL_REMINDERS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        if (solscanUrl != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(solscanUrl)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // notifId doubles as the request code, so each notification kind keeps its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes it with the latest URL.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext, notifId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.setContentIntent(pendingIntent)
        }
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting with the same id replaces the previous notification of that kind.
        notificationManager.notify(notifId, builder.build())
    }

    /**
     * Converts lamports to SOL text. For example, 2_000_000_000 gives "2" through the whole-number
     * branch. 1_500_000_000 formats as "1.500000", and trimming turns it into "1.5".
     */
    private fun formatSol(lamports: Long): String {
        val sol = lamports / 1_000_000_000.0
        return if (sol == sol.toLong().toDouble()) {
            "${sol.toLong()}"
        } else {
            "%.6f".format(sol).trimEnd('0').trimEnd('.')
        }
    }

    companion object {
        /**
         * Success and failure use separate ids, so neither notice overwrites the other.
         */
        private const val NOTIF_TOPUP_SUCCESS = 1005
        private const val NOTIF_TOPUP_FAILED = 1006
    }
}
