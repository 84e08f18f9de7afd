/*
 * Sends the app's token and reminder requests to a relay server as JSON over HTTP, using one
 * shared OkHttp client with 10-second connect and read timeouts. Each method builds its request
 * from its arguments, runs it, logs the status code and catches every Exception, so callers never
 * get a result or see a failure. Every method except notifyReminder runs its request on a new
 * thread and returns at once. notifyReminder blocks the calling thread until the request ends or
 * times out.
 */
package com.galrevio.app.fcm

import android.content.Context
import android.util.Log
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object RelayClient {
    private const val TAG = "RelayClient"
    /** The system property galrevio.relay.url points the client at another relay. */
    private val BASE_URL: String get() = System.getProperty("galrevio.relay.url") ?: "https://relay-server.example:8888"

    /**
     * A single client is shared by all requests so they reuse its connection pool. A connect or
     * read that stalls for 10 seconds throws, and the calling method logs the exception.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json".toMediaType()

    fun registerToken(context: Context, walletAddress: String, fcmToken: String) {
        Thread {
            try {
                val json = JSONObject().apply {
                    put("walletAddress", walletAddress)
                    put("fcmToken", fcmToken)
                }
                val body = json.toString().toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("$BASE_URL/register")
                    .post(body)
                    .build()
                // use closes the response. Only the status code is read, and the body is never
                // examined.
                client.newCall(request).execute().use { response ->
                    Log.d(TAG, "Register token: ${response.code}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register token", e)
            }
        }.start()
    }

    /**
     * hour and minute are local wall-clock values. They are sent converted to UTC, and the onchain
     * field is present in the JSON only when it is true.
     */
    fun registerReminder(reminderId: String, userAWallet: String, userBWallet: String, hour: Int, minute: Int, onchain: Boolean = false) {
        Thread {
            try {
                // Convert the local time to UTC
                val tz = TimeZone.getDefault()
                // The offset is taken at the current instant, so it includes any daylight saving
                // now in effect. It is kept in minutes, so half-hour zones such as UTC+5:30 convert
                // exactly.
                val offsetMinutes = tz.getOffset(System.currentTimeMillis()) / 60000
                // The double modulo keeps the result within one day even when the difference is
                // negative, e.g. 02:00 at UTC+5 gives -3 hours, then 21:00.
                val utcMinutes = ((hour * 60 + minute - offsetMinutes) % 1440 + 1440) % 1440
                // For example, 09:15 at UTC+5:30 gives 555 minus 330, which is 225 minutes, sent
                // as hour 3 and minute 45.
                val utcHour = utcMinutes / 60
                val json = JSONObject().apply {
                    put("reminderId", reminderId)
                    put("userAWallet", userAWallet)
                    put("userBWallet", userBWallet)
                    put("hour", utcHour)
                    put("minute", utcMinutes % 60)
                    if (onchain) put("onchain", true)
                }
                val body = json.toString().toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("$BASE_URL/reminders")
                    .post(body)
                    .build()
                client.newCall(request).execute().use { response ->
                    Log.d(TAG, "Register reminder: ${response.code}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register reminder", e)
            }
        }.start()
    }

    /**
     * reminderId is placed in the URL path exactly as given.
     */
    fun deleteReminder(reminderId: String) {
        Thread {
            try {
                val request = Request.Builder()
                    .url("$BASE_URL/reminders/$reminderId")
                    .delete()
                    .build()
                client.newCall(request).execute().use { response ->
                    Log.d(TAG, "Delete reminder: ${response.code}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to delete reminder", e)
            }
        }.start()
    }

    /**
     * This is the only method that runs on the caller's thread, for up to the client timeouts. On
     * Android's main thread the request is refused with an exception that is only logged.
     */
    fun notifyReminder(context: Context, reminderId: String, userAWallet: String, userBWallet: String, scheduledTime: String) {
        try {
            val json = JSONObject().apply {
                put("reminderId", reminderId)
                put("userAWallet", userAWallet)
                put("userBWallet", userBWallet)
                // scheduledTime is sent unchanged as a string, with none of the UTC conversion
                // that registerReminder applies.
                put("scheduledTime", scheduledTime)
            }
            val body = json.toString().toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("$BASE_URL/notify-reminder")
                .post(body)
                .build()
            client.newCall(request).execute().use { response ->
                Log.d(TAG, "Notify reminder: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Notify reminder failed", e)
        }
    }

    fun updateReminderEnabled(reminderId: String, enabled: Boolean) {
        Thread {
            try {
                // The PATCH body carries only the enabled flag, so no other reminder fields are
                // sent.
                val json = JSONObject().apply { put("enabled", enabled) }
                val body = json.toString().toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("$BASE_URL/reminders/$reminderId")
                    .patch(body)
                    .build()
                client.newCall(request).execute().use { response ->
                    Log.d(TAG, "Update reminder: ${response.code}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update reminder", e)
            }
        }.start()
    }

    /**
     * The receiver calls this after an on-chain confirmation, with the transaction signature, and
     * on the relay fallback without one.
     */
    fun confirmReminder(reminderId: String?, fromWallet: String, confirmerWallet: String, txSignature: String? = null) {
        Thread {
            try {
                val json = JSONObject().apply {
                    // A null reminderId becomes an empty string, so the field is always present in
                    // the JSON.
                    put("reminderId", reminderId ?: "")
                    put("fromWallet", fromWallet)
                    put("confirmerWallet", confirmerWallet)
                    // With no signature the txSignature key is left out entirely rather than sent
                    // as null.
                    if (txSignature != null) put("txSignature", txSignature)
                }
                val body = json.toString().toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("$BASE_URL/confirm-reminder")
                    .post(body)
                    .build()
                client.newCall(request).execute().use { response ->
                    Log.d(TAG, "Confirm reminder: ${response.code}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to confirm reminder", e)
            }
        }.start()
    }
}
