package com.galrevio.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.solana.PairAccountReader
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import com.galrevio.app.solana.WalletConnectionManager
import com.galrevio.app.solana.WalletConnectionManager.Companion.base58Decode
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.robolectric.Shadows.shadowOf
import standin.StandIns

/**
 * A fresh start for each test: the stand-ins running and emptied, and the process-wide stores
 * (which outlive one test under Robolectric) bound to this test's storage and emptied too.
 */
object TestApp {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun fresh() {
        StandIns.start()
        StandIns.solana.reset()
        StandIns.relay.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        AppRepository.init(context)
        AppRepository.disconnectWallet()
        AppRepository.contacts.value.forEach { AppRepository.deleteContact(it.id) }
        AppRepository.reminders.value.forEach { AppRepository.deleteReminder(it.id) }
        AppRepository.incomingRequests.value.forEach { AppRepository.removeIncomingRequest(it.id) }
        EmbeddedWalletManager.deleteWallet(context)
    }

    /** The address of a new Ed25519 key, as another person's wallet. */
    fun newWalletAddress(): String = OtherPerson().address

    /**
     * What a new process would hold: the stores read again from storage, and the embedded
     * wallet's key and the in-memory reminders and requests gone.
     */
    fun restartProcess() {
        listOf("privateKey", "publicKey").forEach { name ->
            EmbeddedWalletManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(EmbeddedWalletManager, null)
        }
        AppRepository.reminders.value.forEach { AppRepository.deleteReminder(it.id) }
        AppRepository.incomingRequests.value.forEach { AppRepository.removeIncomingRequest(it.id) }
        AppRepository.init(context)
    }

    /** A user that has finished onboarding with a new embedded wallet, funded as it is made. */
    fun onboardedWithEmbeddedWallet(): String = runBlocking {
        val address = EmbeddedWalletManager.createAndFund(context)
        AppRepository.setOnboardingComplete()
        address
    }

    /** The on-chain status of the pair that [userA] asked [userB] for, read as the app reads it. */
    fun pairStatus(userA: String, userB: String) = runBlocking {
        PairAccountReader.readPairStatus(
            SolanaRpcClient(), base58Decode(userA), base58Decode(userB), base58Decode(GalreVioConfig.PROGRAM_ID)
        )
    }

    /** The notifications the app shows. */
    fun notifications(): List<Notification> =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Launches MainActivity and waits until the splash has handed over to [firstText]. */
    fun launch(compose: ComposeTestRule, firstText: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.awaitText(firstText) }
}

/** Another person's wallet, which signs its own transactions. */
class OtherPerson {
    private val key = Ed25519KeyPairGenerator().run {
        init(Ed25519KeyGenerationParameters(SecureRandom()))
        generateKeyPair()
    }
    val publicKey: ByteArray = (key.public as Ed25519PublicKeyParameters).encoded
    val address: String = WalletConnectionManager.base58Encode(publicKey)

    fun fund(lamports: Long = 1_000_000_000L) = runBlocking { SolanaRpcClient().requestAirdrop(address, lamports) }

    /** A pair the app's embedded wallet asks this person for, with [escrow] lamports, then answered. */
    fun answerPairFromEmbeddedWallet(escrow: Long, accept: Boolean) {
        val programId = base58Decode(GalreVioConfig.PROGRAM_ID)
        val mine = EmbeddedWalletManager.getPublicKeyBytes()!!
        runBlocking {
            EmbeddedWalletManager.signAndSendTransaction(
                TransactionBuilder.buildCreatePairRequest(mine, publicKey, escrow, SolanaRpcClient().getLatestBlockhash(), programId)
            )
        }
        send {
            if (accept) TransactionBuilder.buildAcceptPairRequest(mine, publicKey, it, programId)
            else TransactionBuilder.buildRejectPairRequest(mine, publicKey, it, programId)
        }
    }

    /** Signs the transaction as its fee payer and sends it. */
    fun send(build: (blockhash: String) -> ByteArray): String = runBlocking {
        val rpc = SolanaRpcClient()
        val tx = build(rpc.getLatestBlockhash())
        val messageStart = 1 + tx[0] * 64
        val signer = Ed25519Signer().apply { init(true, key.private) }
        signer.update(tx, messageStart, tx.size - messageStart)
        System.arraycopy(signer.generateSignature(), 0, tx, 1, 64)
        rpc.sendTransaction(Base64.encodeToString(tx, Base64.NO_WRAP))
    }
}

/** A compose rule whose effects resume on the main thread, as they do on a device. */
@OptIn(ExperimentalTestApi::class)
fun mainThreadComposeRule() = createEmptyComposeRule(StandardTestDispatcher())

/** Waits for work off the main thread, also running what it posts back to the main looper. */
fun ComposeTestRule.await(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** Waits, idling the main looper, until [text] shows: splash and airdrop wait in real time. */
fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
