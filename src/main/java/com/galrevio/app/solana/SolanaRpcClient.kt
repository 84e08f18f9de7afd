/*
 * Wraps Solana JSON-RPC over HTTP. Each public method builds a params array and hands it to one
 * private call. That call posts a JSON-RPC 2.0 envelope on the IO dispatcher, throws if the reply
 * has an "error" member, and otherwise returns the whole reply for the caller to read "result"
 * from. Account data arrives base64-encoded and is decoded to raw bytes with Android's Base64. The
 * only mutable state is the request id counter, which all calls on one instance share.
 */
package com.galrevio.app.solana

import android.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal Solana JSON-RPC client for devnet.
 * Only supports the calls needed for GalreVio:
 *   - getBalance
 *   - getLatestBlockhash
 *   - sendTransaction
 *   - requestAirdrop
 *   - getProgramAccounts
 *   - getAccountInfo
 */
class SolanaRpcClient(private val rpcUrl: String = GalreVioConfig.RPC_URL) {

    /**
     * Connect and read timeouts are 30 seconds each; a slower node makes execute throw out of the
     * calling suspend function.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json".toMediaType()
    /**
     * Starts at 1 and rises by one per call; the id is sent but never compared with the id in the
     * response.
     */
    private var requestId = 1

    private suspend fun rpcCall(method: String, params: JSONArray = JSONArray()): JSONObject =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", requestId++)
                put("method", method)
                put("params", params)
            }
            val request = Request.Builder()
                .url(rpcUrl)
                .post(body.toString().toRequestBody(jsonMediaType))
                .build()
            // execute blocks the thread, which is why the whole call runs inside
            // withContext(Dispatchers.IO). The HTTP status is not checked, so a non-JSON error
            // body fails in the JSONObject constructor with a JSONException.
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: throw Exception("Empty RPC response")
            val json = JSONObject(responseBody)
            // A JSON-RPC error object becomes an Exception carrying only its message text.
            if (json.has("error")) {
                val err = json.getJSONObject("error")
                throw Exception("RPC error: ${err.getString("message")}")
            }
            json
        }

    /** Returns SOL balance in lamports for the given address. */
    suspend fun getBalance(address: String): Long {
        val params = JSONArray().put(address)
        val result = rpcCall("getBalance", params)
        // The node wraps the balance in a context object, so the number sits under result.value,
        // not directly under result.
        return result.getJSONObject("result").getLong("value")
    }

    /** Returns the latest blockhash (base58). */
    suspend fun getLatestBlockhash(): String {
        // The only params entry is a config object asking for a blockhash at finalized commitment.
        val params = JSONArray().put(JSONObject().put("commitment", "finalized"))
        val result = rpcCall("getLatestBlockhash", params)
        return result.getJSONObject("result")
            .getJSONObject("value")
            .getString("blockhash")
    }

    /** Sends a signed, serialized transaction (base64). Returns the tx signature. */
    suspend fun sendTransaction(signedTxBase64: String): String {
        val params = JSONArray()
            .put(signedTxBase64)
            .put(JSONObject().apply {
                put("encoding", "base64")
                // The node simulates the transaction against confirmed state before broadcasting;
                // a failed simulation comes back as a JSON-RPC error and is thrown by rpcCall.
                put("preflightCommitment", "confirmed")
            })
        val result = rpcCall("sendTransaction", params)
        return result.getString("result")
    }

    /** Requests a devnet SOL airdrop. */
    suspend fun requestAirdrop(address: String, lamports: Long = 1_000_000_000L): String {
        // The default of 1_000_000_000 lamports is 1 SOL.
        val params = JSONArray().put(address).put(lamports)
        val result = rpcCall("requestAirdrop", params)
        return result.getString("result")
    }

    /**
     * Fetches program accounts filtered by data size and a memcmp pubkey match.
     * Returns list of (pubkey, data bytes) pairs.
     */
    suspend fun getProgramAccounts(
        programId: String,
        dataSize: Int,
        memcmpOffset: Int,
        memcmpPubkeyBase58: String
    ): List<ProgramAccount> {
        // The node returns only accounts whose data length equals dataSize and whose bytes at
        // memcmpOffset match the decoded base58 value. For example, with offset 8 it compares the
        // 32 bytes that follow an 8-byte prefix.
        val params = JSONArray()
        params.put(programId)
        params.put(JSONObject().apply {
            put("encoding", "base64")
            put("commitment", "confirmed")
            put("filters", JSONArray().apply {
                put(JSONObject().put("dataSize", dataSize))
                put(JSONObject().put("memcmp", JSONObject().apply {
                    put("offset", memcmpOffset)
                    put("bytes", memcmpPubkeyBase58)
                }))
            })
        })

        val result = rpcCall("getProgramAccounts", params)
        val arr = result.getJSONArray("result")
        val accounts = mutableListOf<ProgramAccount>()
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            val pubkey = item.getString("pubkey")
            // With base64 encoding the data field is a two-element array of payload and encoding
            // name, so element 0 is the payload.
            val dataB64 = item.getJSONObject("account")
                .getJSONArray("data")
                .getString(0)  // raw base64
            val decoded = Base64.decode(dataB64, Base64.DEFAULT)
            accounts.add(ProgramAccount(pubkey, decoded))
        }
        return accounts
    }

    /**
     * Fetches a single account and its raw data.
     */
    suspend fun getAccountInfo(address: String): ByteArray? {
        val params = JSONArray()
        params.put(address)
        params.put(JSONObject().apply {
            put("encoding", "base64")
            put("commitment", "confirmed")
        })
        val result = rpcCall("getAccountInfo", params)
        val value = result.getJSONObject("result").opt("value")
        // opt gives null when the key is absent and JSONObject.NULL when the node reports no such
        // account; both cases return null.
        if (value == null || value == JSONObject.NULL) return null
        val dataB64 = (value as JSONObject)
            .getJSONArray("data")
            .getString(0)
        return Base64.decode(dataB64, Base64.DEFAULT)
    }

    /**
     * The generated equality compares data by array reference, so two instances holding equal
     * bytes in separate arrays are not equal.
     */
    data class ProgramAccount(val pubkey: String, val data: ByteArray)
}
