/*
 * Receives Firebase push messages, turns each message type into a local notification and updates
 * the shared AppRepository state for pair and confirmation events. onMessageReceived reads the
 * "type" data field and sends the message to one show method; each show method builds a
 * notification on one of two channels and posts it under a fixed id for its kind. A reminder
 * notification carries two PendingIntents, a Confirm action broadcast and a tap that opens
 * MainActivity, both holding the sender wallet, reminder id and scheduled time. A refreshed push
 * token is sent on to the relay only once a wallet public key is known.
 */
package com.galrevio.app.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galrevio.app.MainActivity
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.repository.AppRepository

class GalreVioMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "GalreVioFCM"
        /**
         * Channel ids are passed to NotificationCompat.Builder, so a notification needs its
         * channel created first on Android versions that use channels.
         */
        const val CHANNEL_REMINDERS = "galrevio_reminders"
        const val CHANNEL_PAIRS = "galrevio_pairs"
        /**
         * One fixed id per kind means a new notification of a kind replaces the one still shown,
         * while different kinds stay side by side.
         */
        private const val NOTIF_PAIR_REQUEST = 1001
        private const val NOTIF_PAIR_ACCEPTED = 1002
        const val NOTIF_REMINDER = 1003
        private const val NOTIF_CONFIRMED = 1004
        /**
         * Set as the action of the Confirm broadcast intent built in showReminderNotification.
         */
        const val ACTION_CONFIRM_REMINDER = "com.galrevio.app.CONFIRM_REMINDER"

        /** Also made at the app's start, so a reminder's notification shows before any push came. */
        fun createNotificationChannels(context: Context) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val remindersChannel = NotificationChannel(
                CHANNEL_REMINDERS,
                "Care Reminders",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Notifications for care reminders" }

            val pairsChannel = NotificationChannel(
                CHANNEL_PAIRS,
                "Pair Requests",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Notifications for pair requests" }

            // Creating a channel whose id already exists does not make a second one, so calling
            // this on every service start and again elsewhere is harmless.
            manager.createNotificationChannel(remindersChannel)
            manager.createNotificationChannel(pairsChannel)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Channels are created before any message is handled, so the notify calls below always
        // have a channel to post to.
        createNotificationChannels(this)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM token: $token")
        val walletAddress = AppRepository.wallet.value.publicKey
        // Without a connected wallet the new token is only logged; nothing here registers it
        // later.
        if (walletAddress != null) {
            RelayClient.registerToken(this, walletAddress, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "FCM message: ${message.data}")

        // Messages with no "type" field are dropped, and a type that matches no branch below is
        // ignored.
        val type = message.data["type"] ?: return
        // May be null; each handler decides what a missing sender means.
        val fromWallet = message.data["fromWallet"]

        when (type) {
            "pair_request" -> showPairRequestNotification(fromWallet)
            "pair_accepted" -> showPairAcceptedNotification(fromWallet)
            "reminder" -> {
                showReminderNotification(message.data)
            }
            "reminder_confirmed" -> {
                showConfirmedNotification(message.data)
            }
        }
    }

    private fun showPairRequestNotification(fromWallet: String?) {
        // The request is stored before the notification is shown, with "Unknown" as the sender
        // when the push carries none.
        AppRepository.addIncomingRequest(fromWallet ?: "Unknown")
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("navigate_to", "contacts")
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every pair request.
        // The fixed id also makes a newer request replace the older notification.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_PAIRS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("New Pair Request")
            .setContentText("Someone wants to connect with you on GalreVio")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        getNotificationManager().notify(NOTIF_PAIR_REQUEST, notification)
    }

    /**
     * The notification is shown even when the sender is missing or matches no contact; only the
     * status update depends on finding one.
     */
    private fun showPairAcceptedNotification(fromWallet: String?) {
        val notification = NotificationCompat.Builder(this, CHANNEL_PAIRS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Pair Request Accepted!")
            .setContentText("Your contact accepted the pair request")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        getNotificationManager().notify(NOTIF_PAIR_ACCEPTED, notification)

        if (fromWallet != null) {
            // Matching is exact string equality on the wallet address, and only the first matching
            // contact is updated.
            val contact = AppRepository.contacts.value.find { it.walletAddress == fromWallet }
            if (contact != null) {
                AppRepository.updateContactStatus(contact.id, PairStatus.Accepted)
            }
        }
    }

    private fun showReminderNotification(data: Map<String, String>) {
        Log.d(TAG, "showReminderNotification data=$data")
        val fromWallet = data["fromWallet"]
        val reminderId = data["reminderId"]
        val scheduledTimeStr = data["scheduledTime"]
        // A missing or non-numeric value falls back to the current time in seconds, so a value of
        // "42" gives 42 and "abc" gives the time of arrival.
        val scheduledTime = scheduledTimeStr?.toLongOrNull() ?: (System.currentTimeMillis() / 1000)

        // "Confirm" action — broadcast to ConfirmReminderReceiver
        val confirmIntent = Intent(this, ConfirmReminderReceiver::class.java).apply {
            action = ACTION_CONFIRM_REMINDER
            putExtra("fromWallet", fromWallet)
            putExtra("reminderId", reminderId)
            // Put as a Long here but as a String in the open intent below, so each reader must use
            // the matching getter.
            putExtra("scheduledTime", scheduledTime)
        }
        // The request code comes from the clock, one more than the open intent's, truncated to
        // Int; a new reminder thus gets its own PendingIntent instead of rewriting the extras of
        // an earlier one.
        val confirmPendingIntent = PendingIntent.getBroadcast(
            this, (System.currentTimeMillis() + 1).toInt(), confirmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Tap notification body — launch MainActivity for full flow
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("action", "confirm_reminder")
            putExtra("fromWallet", fromWallet)
            putExtra("reminderId", reminderId)
            putExtra("scheduledTime", scheduledTime.toString())
        }
        val openPendingIntent = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        // Posted under NOTIF_REMINDER, so a second reminder replaces the first on screen even
        // though each keeps its own intents.
        val notification = NotificationCompat.Builder(this, CHANNEL_REMINDERS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Care Reminder")
            .setContentText("Tap to confirm you're thinking of them!")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openPendingIntent)
            .addAction(android.R.drawable.ic_menu_send, "Confirm", confirmPendingIntent)
            .build()
        getNotificationManager().notify(NOTIF_REMINDER, notification)
    }

    private fun showConfirmedNotification(data: Map<String, String>) {
        val fromWallet = data["fromWallet"]
        if (fromWallet != null) {
            val contact = AppRepository.contacts.value.find { it.walletAddress == fromWallet }
            if (contact != null) {
                // With no "txSignature" field the literal "confirmed" is stored in its place.
                val txHash = data["txSignature"] ?: "confirmed"
                // The confirmation time stored is the device's arrival time in seconds, not a time
                // sent in the push.
                AppRepository.updateContactConfirmation(
                    contact.id,
                    System.currentTimeMillis() / 1000,
                    txHash
                )
            }
        }
        // Shown whether or not the sender matched a contact.
        val notification = NotificationCompat.Builder(this, CHANNEL_REMINDERS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Reminder Confirmed!")
            .setContentText("Your contact confirmed the care reminder")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        getNotificationManager().notify(NOTIF_CONFIRMED, notification)
    }

    private fun getNotificationManager(): NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
