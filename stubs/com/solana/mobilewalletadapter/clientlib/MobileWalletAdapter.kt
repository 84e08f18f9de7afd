// Stand-in for the Mobile Wallet Adapter client library (served by no registry here) and for the
// external wallet app it reaches, a device app. Only the members the app calls. While nothing on
// the device resolves the wallet association intent, transact answers NoWalletFound; once a run
// or test registers an activity for it, StandInWallet answers in-process with its own key.
package com.solana.mobilewalletadapter.clientlib

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.security.SecureRandom
import java.util.UUID
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Must be made before its activity is STARTED, since it registers for activity results. */
class ActivityResultSender(val activity: ComponentActivity) {
    init {
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    }
}

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

sealed class RpcCluster {
    object Devnet : RpcCluster()
}

class AuthorizedAccount(val publicKey: ByteArray)

class AuthorizationResult(val authToken: String, val accounts: List<AuthorizedAccount>)

class SignPayloadsResult(val signedPayloads: Array<ByteArray>)

sealed class TransactionResult<T> {
    class Success<T>(val payload: T) : TransactionResult<T>()
    class Failure<T>(val message: String, val e: Exception) : TransactionResult<T>()
    class NoWalletFound<T>(val message: String) : TransactionResult<T>()
}

/** What a wallet session offers; each call is answered by StandInWallet. */
class AdapterOperations internal constructor() {
    suspend fun authorize(identityUri: Uri, iconUri: Uri, identityName: String, rpcCluster: RpcCluster): AuthorizationResult =
        StandInWallet.authorize()

    suspend fun reauthorize(identityUri: Uri, iconUri: Uri, identityName: String, authToken: String): AuthorizationResult =
        StandInWallet.reauthorize(authToken)

    suspend fun signTransactions(transactions: Array<ByteArray>): SignPayloadsResult =
        SignPayloadsResult(Array(transactions.size) { StandInWallet.sign(transactions[it]) })
}

class MobileWalletAdapter(private val connectionIdentity: ConnectionIdentity) {
    suspend fun <T> transact(
        sender: ActivityResultSender,
        block: suspend AdapterOperations.(AuthorizationResult?) -> T
    ): TransactionResult<T> {
        val wallets = sender.activity.packageManager.queryIntentActivities(StandInWallet.associationIntent(), 0)
        if (wallets.isEmpty()) return TransactionResult.NoWalletFound("No wallet found")
        return try {
            TransactionResult.Success(AdapterOperations().block(null))
        } catch (e: Exception) {
            TransactionResult.Failure(e.message ?: "Wallet request failed", e)
        }
    }
}

/** The external wallet app: one Ed25519 account, the auth tokens it issued, and signing. */
object StandInWallet {
    private val privateKey: Ed25519PrivateKeyParameters
    val publicKey: ByteArray
    private val tokens = mutableSetOf<String>()

    init {
        val generator = Ed25519KeyPairGenerator()
        generator.init(Ed25519KeyGenerationParameters(SecureRandom()))
        val pair = generator.generateKeyPair()
        privateKey = pair.private as Ed25519PrivateKeyParameters
        publicKey = (pair.public as Ed25519PublicKeyParameters).encoded
    }

    /** The intent a wallet app answers; a device "has" the wallet once something resolves it. */
    fun associationIntent(): Intent = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet:/v1/associate/local"))

    @Synchronized
    internal fun authorize(): AuthorizationResult {
        val token = UUID.randomUUID().toString()
        tokens += token
        return AuthorizationResult(token, listOf(AuthorizedAccount(publicKey)))
    }

    @Synchronized
    internal fun reauthorize(authToken: String): AuthorizationResult {
        if (authToken !in tokens) throw IllegalStateException("Auth token not valid")
        return AuthorizationResult(authToken, listOf(AuthorizedAccount(publicKey)))
    }

    /** Signs the legacy transaction's message into its first signature slot. */
    fun sign(transaction: ByteArray): ByteArray {
        val messageStart = 1 + (transaction[0].toInt() and 0xFF) * 64
        val signer = Ed25519Signer()
        signer.init(true, privateKey)
        signer.update(transaction, messageStart, transaction.size - messageStart)
        val signed = transaction.copyOf()
        System.arraycopy(signer.generateSignature(), 0, signed, 1, 64)
        return signed
    }
}
