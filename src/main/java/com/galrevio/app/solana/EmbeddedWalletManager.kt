/*
 * Keeps one Ed25519 key pair in memory and the private key, Base64 encoded, in encrypted shared
 * preferences under a single entry. createWallet or loadExistingKey fills the in-memory pair;
 * signing and the public key getters depend on that and fail or return null before it. Signing
 * writes one signature into the first slot of a serialized transaction, and signAndSendTransaction
 * passes the result to the RPC client as Base64. createAndFund chains creation, an airdrop request
 * and connecting the key to AppRepository.
 */
package com.galrevio.app.solana

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.galrevio.app.data.repository.AppRepository
import java.security.SecureRandom
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object EmbeddedWalletManager {

    private const val TAG = "EmbeddedWallet"
    private const val PREFS_NAME = "embedded_wallet"
    private const val KEY_PRIVATE = "private_key"

    /**
     * Both fields are null until a key is created or loaded, and set back to null by deleteWallet.
     */
    private var privateKey: Ed25519PrivateKeyParameters? = null
    private var publicKey: Ed25519PublicKeyParameters? = null
    private val rpc = SolanaRpcClient()

    /**
     * The preferences object is built on every call; MasterKeys.getOrCreate returns the same
     * master key alias each time, so stored values stay readable.
     */
    private fun getEncryptedPrefs(context: Context): SharedPreferences {
        return EncryptedSharedPreferences.create(
            PREFS_NAME,
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun hasExistingWallet(context: Context): Boolean {
        // Looks at storage only; the in-memory keys are not loaded by this check.
        return getEncryptedPrefs(context).getString(KEY_PRIVATE, null) != null
    }

    fun loadExistingKey(context: Context): Boolean {
        // Returns false when nothing is stored, leaving any in-memory keys as they were.
        val encoded = getEncryptedPrefs(context).getString(KEY_PRIVATE, null) ?: return false
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        privateKey = Ed25519PrivateKeyParameters(bytes, 0)
        // Only the private key is stored; the public key is always derived from it here.
        publicKey = privateKey!!.generatePublicKey()
        return true
    }

    /** Creates a new embedded keypair and stores it encrypted. Returns base58 public key. */
    fun createWallet(context: Context): String {
        val keygen = Ed25519KeyPairGenerator()
        keygen.init(Ed25519KeyGenerationParameters(SecureRandom()))
        val keyPair = keygen.generateKeyPair()

        privateKey = keyPair.private as Ed25519PrivateKeyParameters
        publicKey = keyPair.public as Ed25519PublicKeyParameters

        val encoded = Base64.encodeToString(privateKey!!.encoded, Base64.NO_WRAP)
        // apply() writes in the background, so the in-memory keys are usable before the write
        // finishes.
        getEncryptedPrefs(context).edit().putString(KEY_PRIVATE, encoded).apply()

        val pubBase58 = WalletConnectionManager.base58Encode(publicKey!!.encoded)
        Log.d(TAG, "Created embedded wallet: $pubBase58")
        return pubBase58
    }

    fun getPublicKeyBase58(): String? {
        // Null before any create or load and after deleteWallet.
        val pk = publicKey ?: return null
        return WalletConnectionManager.base58Encode(pk.encoded)
    }

    fun getPublicKeyBytes(): ByteArray? {
        return publicKey?.encoded
    }

    /**
     * Sign a Solana transaction bytes (legacy transaction message format).
     * Returns the signed transaction bytes.
     */
    fun signTransaction(transactionBytes: ByteArray): ByteArray {
        val pk = privateKey ?: throw IllegalStateException("No embedded wallet loaded")

        // Skip the signature count byte and all 64-byte signature slots
        val numSigs = transactionBytes[0].toInt() and 0xFF
        val sigsOffset = 1 + numSigs * 64
        val message = transactionBytes.copyOfRange(sigsOffset, transactionBytes.size)

        // Sign with Ed25519
        val signer = Ed25519Signer()
        // Passing true sets the signer up for signing with the private key rather than verifying.
        signer.init(true, pk)
        signer.update(message, 0, message.size)
        val signature = signer.generateSignature()

        // Write signature into the first slot (index 0 = fee payer)
        val signed = transactionBytes.copyOf()
        System.arraycopy(signature, 0, signed, 1, 64)

        return signed
    }

    suspend fun signAndSendTransaction(transactionBytes: ByteArray): String {
        val signed = signTransaction(transactionBytes)
        val base64 = Base64.encodeToString(signed, Base64.NO_WRAP)
        // Returns whatever sendTransaction reports for the submitted Base64 transaction.
        return rpc.sendTransaction(base64)
    }

    /** Create wallet, fund it with a devnet airdrop and connect it to AppRepository. */
    suspend fun createAndFund(context: Context): String {
        // The key is saved before the airdrop, so if the airdrop throws, the wallet stays stored
        // but is not connected to AppRepository.
        val pubkey = createWallet(context)
        rpc.requestAirdrop(pubkey)
        AppRepository.connectWallet(pubkey, isEmbedded = true)
        return pubkey
    }

    /** Delete the embedded wallet from storage. */
    fun deleteWallet(context: Context) {
        // Clears both storage and memory, so later signing throws until a new key is created or
        // loaded.
        getEncryptedPrefs(context).edit().remove(KEY_PRIVATE).apply()
        privateKey = null
        publicKey = null
    }
}
