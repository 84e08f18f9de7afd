/*
 * Schedules a daily ReminderWorker through WorkManager that first runs at the next occurrence of
 * the given hour and minute, then repeats every 24 hours while a network is connected. Each
 * reminder is unique work named "reminder_<id>", so cancelReminder finds it by that name. A second
 * tag per contact lets cancelAllForContact drop every reminder for that contact at once.
 */
package com.galrevio.app.solana

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

object ReminderScheduler {

    fun scheduleReminder(
        context: Context,
        reminderId: String,
        contactId: String,
        contactWallet: String,
        userWallet: String,
        hour: Int,
        minute: Int
    ) {
        val initialDelayMs = calculateDelay(hour, minute)

        val inputData = Data.Builder()
            .putString("contact_id", contactId)
            .putString("contact_wallet", contactWallet)
            .putString("user_wallet", userWallet)
            .putInt("hour", hour)
            .putInt("minute", minute)
            .build()

        val request = PeriodicWorkRequestBuilder<ReminderWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
            .setInputData(inputData)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .addTag("reminder_$reminderId")
            // Lets cancelAllForContact find this work
            .addTag("contact_$contactId")
            .build()

        // With REPLACE, scheduling an id that already exists cancels the old request and starts
        // over with a freshly computed initial delay.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "reminder_$reminderId",
            ExistingPeriodicWorkPolicy.REPLACE,
            request
        )

        Log.d("ReminderScheduler", "Scheduled reminder $reminderId for $hour:$minute (delay=${initialDelayMs}ms)")
    }

    fun cancelReminder(context: Context, reminderId: String) {
        WorkManager.getInstance(context).cancelUniqueWork("reminder_$reminderId")
    }

    fun cancelAllForContact(context: Context, contactId: String) {
        WorkManager.getInstance(context).cancelAllWorkByTag("contact_$contactId")
    }

    /**
     * Uses the device's default time zone; a target exactly equal to now is not before it, so the
     * delay is zero.
     */
    private fun calculateDelay(hour: Int, minute: Int): Long {
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Example: at 21:00, asking for 08:30 gives today's 08:30, which has passed, so it moves
        // to tomorrow and the delay is 11.5 hours.
        if (target.before(now)) {
            target.add(Calendar.DAY_OF_MONTH, 1)
        }
        return target.timeInMillis - now.timeInMillis
    }
}
