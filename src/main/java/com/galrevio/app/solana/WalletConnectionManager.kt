/*
 * Connects a Solana wallet through the Mobile Wallet Adapter, then has that wallet sign
 * transactions that this class broadcasts itself. connect runs an authorize session against Devnet
 * and keeps the returned auth token. It then records the first account's Base58 public key and its
 * balance in AppRepository and restores pairs from chain. signAndSendTransaction reuses the stored
 * token to reauthorize, asks the wallet only to sign, and submits the signed bytes through its own
 * SolanaRpcClient. disconnect clears the token, so the next signing session authorizes from
 * scratch.
 */
package com.galrevio.app.solana

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.RpcCluster
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import com.galrevio.app.data.repository.AppRepository
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WalletConnectionManager {

    private val identityUri = Uri.parse("https://galrevio.app")
    private val iconUri = Uri.parse("favicon.ico")
    private val identityName = "GalreVio"

    private val identity = ConnectionIdentity(identityUri, iconUri, identityName)
    private val mwa = MobileWalletAdapter(identity)
    private val rpc = SolanaRpcClient()

    /**
     * Written by connect, read by signAndSendTransaction and cleared by disconnect; signing
     * sessions do not refresh it.
     */
    private var authToken: String? = null

    suspend fun connect(sender: ActivityResultSender): Boolean = withContext(Dispatchers.Main) {
        try {
            val result = mwa.transact(sender) { authResult ->
                authorize(identityUri, iconUri, identityName, RpcCluster.Devnet)
            }

            // Any non-Success result, such as the user declining in the wallet, reports false
            // without touching AppRepository.
            if (result !is TransactionResult.Success) return@withContext false

            // Only the first authorized account is used; an authorization with no accounts counts
            // as a failed connect.
            val account = result.payload.accounts.firstOrNull() ?: return@withContext false
            val pubkeyBytes = account.publicKey
            val pubkeyBase58 = base58Encode(pubkeyBytes)

            authToken = result.payload.authToken
            AppRepository.connectWallet(pubkeyBase58)

            // Get balance
            try {
                val lamports = rpc.getBalance(pubkeyBase58)
                // Lamports are converted to SOL, e.g. 2_500_000_000 becomes 2.5; a failed balance
                // lookup leaves the connection in place.
                AppRepository.updateBalance(lamports / 1_000_000_000.0)
            } catch (e: Exception) { }

            // An existing wallet may already hold pairs on chain, which are restored as contacts.
            PairAccountScanner.scanAndRestore(rpc, GalreVioConfig.PROGRAM_ID, pubkeyBase58)

            // Any exception, including one from the pair scan after the wallet was already stored
            // in AppRepository, turns the result into false.
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun signAndSendTransaction(
        sender: ActivityResultSender,
        transactionBytes: ByteArray
    ): String? = withContext(Dispatchers.Main) {
        try {
            Log.d("MWA", "signAndSend: txBytes size=${transactionBytes.size}, authToken=${authToken != null}")
            Log.d("MWA", "tx hex (first 64): ${transactionBytes.take(64).joinToString("") { "%02x".format(it) }}")

            // Step 1: Sign via wallet
            val result = mwa.transact(sender) { authResult ->
                val token = authToken
                // With a token from an earlier connect the wallet can skip a fresh approval;
                // without one, a full authorize against Devnet is requested first.
                if (token != null) {
                    Log.d("MWA", "Reauthorizing...")
                    reauthorize(identityUri, iconUri, identityName, token)
                } else {
                    Log.d("MWA", "Authorizing (no token)...")
                    authorize(identityUri, iconUri, identityName, RpcCluster.Devnet)
                }
                Log.d("MWA", "Calling signTransactions...")
                signTransactions(arrayOf(transactionBytes))
            }

            Log.d("MWA", "Result type: ${result::class.simpleName}")
            if (result !is TransactionResult.Success) {
                if (result is TransactionResult.Failure) {
                    Log.e("MWA", "Failure: ${result.e.message}", result.e)
                } else {
                    Log.e("MWA", "Other result: $result")
                }
                return@withContext null
            }

            val signedTxs = result.payload.signedPayloads
            Log.d("MWA", "Success, signed payloads=${signedTxs.size}")
            // Only the first signed payload is broadcast, matching the single transaction passed
            // to signTransactions.
            if (signedTxs.isEmpty()) return@withContext null

            // Step 2: Broadcast via our RPC
            val signedTx = signedTxs.first()
            // NO_WRAP keeps the Base64 text on one line so it can be sent as a single RPC string
            // parameter.
            val base64Tx = Base64.encodeToString(signedTx, Base64.NO_WRAP)
            Log.d("MWA", "Submitting signed tx (${signedTx.size} bytes) via RPC...")
            // Returns the signature string from the RPC node; a rejection surfaces as an exception
            // and becomes null below.
            val txSig = rpc.sendTransaction(base64Tx)
            Log.d("MWA", "Transaction sent! sig=${txSig}")
            txSig
        } catch (e: Exception) {
            Log.e("MWA", "Exception in signAndSend", e)
            null
        }
    }

    fun disconnect() {
        authToken = null
        AppRepository.disconnectWallet()
    }

    companion object {
        private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

        /**
         * Treats the bytes as an unsigned big integer and emits base-58 digits least significant
         * first. For [0, 1] the loop appends '2', then the leading zero byte adds '1', and
         * reversing gives "12".
         */
        fun base58Encode(bytes: ByteArray): String {
            val bi = BigInteger(1, bytes)
            val sb = StringBuilder()
            val base = BigInteger.valueOf(58)
            var temp = bi
            while (temp > BigInteger.ZERO) {
                val (quotient, remainder) = temp.divideAndRemainder(base)
                sb.append(ALPHABET[remainder.toInt()])
                temp = quotient
            }
            // Leading zeros
            for (b in bytes) {
                // Each leading zero byte maps to one '1', since it adds nothing to the integer
                // value.
                if (b != 0.toByte()) break
                sb.append('1')
            }
            return sb.reverse().toString()
        }

        fun base58Decode(input: String): ByteArray {
            var bi = BigInteger.ZERO
            val base = BigInteger.valueOf(58)
            for (c in input) {
                val idx = ALPHABET.indexOf(c)
                // Any character outside the alphabet, such as '0', 'O', 'I' or 'l', throws
                // IllegalArgumentException.
                require(idx >= 0) { "Invalid base58 character: $c" }
                bi = bi.multiply(base).add(BigInteger.valueOf(idx.toLong()))
            }
            // Remove leading zero byte if present (BigInteger sign byte); a zero value has no significant bytes
            var bytes = if (bi.signum() == 0) ByteArray(0) else bi.toByteArray()
            // toByteArray prepends a 0x00 sign byte when the top bit is set, e.g. 128 gives [0x00,
            // 0x80], which is trimmed to [0x80].
            if (bytes.size > 1 && bytes[0] == 0.toByte()) {
                bytes = bytes.drop(1).toByteArray()
            }
            // Leading zeros
            var leadingZeros = 0
            // Each leading '1' restores one zero byte, so "12" decodes to [0, 1].
            for (c in input) {
                if (c != '1') break
                leadingZeros++
            }
            val result = ByteArray(leadingZeros) + bytes
            // Ensure result is 32 bytes (pad if needed) for public keys
            return if (result.size < 32 && input.length >= 32) {
                // For inputs of 32 or more characters, a short result is left-padded with zero
                // bytes to the 32-byte public key length.
                ByteArray(32 - result.size) + result
            } else {
                result
            }
        }
    }
}
