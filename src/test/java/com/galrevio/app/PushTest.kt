/*
 * Feeds FCM data messages straight into GalreVioMessagingService and checks what each type does.
 * pair_request adds an incoming request and a notification that opens Contacts. pair_accepted
 * marks the contact. reminder shows a Care Reminder, whose Confirm action or content intent
 * confirms the reminder and tells the relay. reminder_confirmed records the signature, and
 * onNewToken registers the token only while a wallet is connected. The confirm tests first build
 * an accepted pair and an on-chain reminder with reminderFromOther, then compare the escrow PDA's
 * balance before and after.
 */
package com.galrevio.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.fcm.GalreVioMessagingService
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.solana.PdaDerivation
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import com.galrevio.app.solana.WalletConnectionManager.Companion.base58Decode
import com.galrevio.app.solana.WalletConnectionManager.Companion.base58Encode
import com.google.firebase.messaging.RemoteMessage
import com.solana.mobilewalletadapter.clientlib.StandInWallet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StandIns

@RunWith(AndroidJUnit4::class)
class PushTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val other = OtherPerson()
    private val programId = base58Decode(GalreVioConfig.PROGRAM_ID)
    /**
     * Lazy, so the client is first made after setUp's fresh start.
     */
    private val rpc by lazy { SolanaRpcClient() }

    @Before fun setUp() {
        TestApp.fresh()
        other.fund()
    }

    private fun push(vararg data: Pair<String, String>) {
        // Builds and creates a new service for each message and calls onMessageReceived directly.
        // The assertions right after it expect the repository to be updated already.
        val service = Robolectric.buildService(GalreVioMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("relay").setData(mapOf(*data)).build())
    }

    /**
     * single fails unless exactly one shown notification has this title.
     */
    private fun shown(title: String) = TestApp.notifications().single { it.extras.getString("android.title") == title }

    /** [other] pairs with [mine], [mine] accepts through [sign], and [other] sends a reminder for [time]. */
    private fun reminderFromOther(mine: String, time: Long, sign: (ByteArray) -> ByteArray) = runBlocking {
        other.send { TransactionBuilder.buildCreatePairRequest(other.publicKey, base58Decode(mine), 10_000_000L, it, programId) }
        val accept = TransactionBuilder.buildAcceptPairRequest(other.publicKey, base58Decode(mine), rpc.getLatestBlockhash(), programId)
        // The accept is signed by the caller's lambda. This lets the same helper work with the
        // embedded key or with the external wallet's key.
        rpc.sendTransaction(Base64.encodeToString(sign(accept), Base64.NO_WRAP))
        other.send { TransactionBuilder.buildSendReminder(other.publicKey, base58Decode(mine), time, it, programId) }
        val contact = AppRepository.addContact("Alice", other.address)
        AppRepository.updateContactStatus(contact.id, PairStatus.Accepted)
    }

    /** Taps the reminder notification's Confirm action; the broadcast is delivered on the main looper. */
    private fun tapConfirm() {
        shown("Care Reminder").actions.single { it.title == "Confirm" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun escrowBalance(mine: String) = runBlocking {
        // The escrow PDA is derived with other first, the same order as the pair request, so this
        // is the account that request funded.
        rpc.getBalance(base58Encode(PdaDerivation.findEscrowPda(other.publicKey, base58Decode(mine), programId).first))
    }

    @Test fun pairRequestOpensContactsAndPairAcceptedAcceptsTheContact() {
        AppRepository.setOnboardingComplete()
        TestApp.launch(compose, "Info").use { scenario ->
            compose.onNodeWithText("Info").performClick()
            push("type" to "pair_request", "fromWallet" to other.address)
            assertEquals(other.address, AppRepository.incomingRequests.value.single().fromWalletAddress)
            val open = shadowOf(shown("New Pair Request").contentIntent).savedIntent
            // Delivers the notification's intent to the running activity as a new intent, which
            // must switch to the Pair request view.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open) }
            compose.awaitText("Pair request")
        }
        val bob = AppRepository.addContact("Bob", other.address)
        // pair_accepted finds the contact by wallet address and marks only that contact Accepted.
        push("type" to "pair_accepted", "fromWallet" to other.address)
        assertEquals(PairStatus.Accepted, AppRepository.contacts.value.single { it.id == bob.id }.pairStatus)
    }

    @Test fun confirmActionWithEmbeddedWalletConfirmsOnChainAndShowsTheLink() {
        val mine = TestApp.onboardedWithEmbeddedWallet()
        reminderFromOther(mine, 1_700_000_000L) { EmbeddedWalletManager.signTransaction(it) }
        val escrowBefore = escrowBalance(mine)
        val balanceBefore = runBlocking { rpc.getBalance(mine) }
        TestApp.launch(compose, "Alice").use {
            // The scheduledTime value is the same number of seconds the on-chain reminder was sent
            // with.
            push("type" to "reminder", "fromWallet" to other.address, "reminderId" to "r1", "scheduledTime" to "1700000000")
            tapConfirm()
            compose.await { StandIns.relay.confirmations.isNotEmpty() }
            val sent = StandIns.relay.confirmations.single()
            assertEquals("r1", sent.getString("reminderId"))
            assertEquals(mine, sent.getString("confirmerWallet"))
            // The escrow drops by 5_000 lamports while the wallet's own balance stays the same.
            // The assertions show that the confirmation's cost comes out of the escrow.
            assertEquals(escrowBefore - 5_000L, escrowBalance(mine))
            assertEquals(balanceBefore, runBlocking { rpc.getBalance(mine) })

            compose.awaitText("View on Solscan")
            compose.onNodeWithText("Last confirmed", substring = true).assertExists()
            compose.onNodeWithText("View on Solscan").performClick()
            val viewed = shadowOf(TestApp.context as android.app.Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, viewed.action)
            // The link opened must be the Solscan URL of the signature that the relay received.
            assertEquals(GalreVioConfig.solscanUrl(sent.getString("txSignature")), viewed.dataString)
        }
    }

    @Test fun confirmActionWithoutEmbeddedWalletGoesThroughTheRelayOnly() {
        // A wallet is connected but there is no embedded key, so the confirmation can only go
        // through the relay. It is sent without a txSignature, and the contact records
        // "relay-confirmed".
        AppRepository.connectWallet(base58Encode(StandInWallet.publicKey))
        AppRepository.addContact("Alice", other.address)
        push("type" to "reminder", "fromWallet" to other.address, "reminderId" to "r2", "scheduledTime" to "1700000000")
        tapConfirm()
        compose.await { StandIns.relay.confirmations.isNotEmpty() }
        assertFalse(StandIns.relay.confirmations.single().has("txSignature"))
        compose.await { AppRepository.contacts.value.single().lastConfirmationTx == "relay-confirmed" }
    }

    @Test fun openingTheReminderWithAnExternalWalletConfirmsThroughTheWalletApp() {
        // Makes the package manager report an app for the wallet association intent, so the app
        // can take the external-wallet route.
        shadowOf(TestApp.context.packageManager).addResolveInfoForIntent(
            StandInWallet.associationIntent(),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "wallet.app"; name = "Wallet" } }
        )
        val mine = base58Encode(StandInWallet.publicKey)
        runBlocking { rpc.requestAirdrop(mine) }
        AppRepository.setOnboardingComplete()
        AppRepository.connectWallet(mine)
        reminderFromOther(mine, 1_700_000_100L) { StandInWallet.sign(it) }
        val escrowBefore = escrowBalance(mine)
        push("type" to "reminder", "fromWallet" to other.address, "reminderId" to "r3", "scheduledTime" to "1700000100")
        val open = shadowOf(shown("Care Reminder").contentIntent).savedIntent
        // Opening the notification's content intent in a new activity must confirm through the
        // wallet app. The relay gets a txSignature and the escrow pays 5_000 lamports.
        ActivityScenario.launch<MainActivity>(open).use {
            compose.await { StandIns.relay.confirmations.isNotEmpty() }
            assertTrue(StandIns.relay.confirmations.single().has("txSignature"))
            assertEquals(escrowBefore - 5_000L, escrowBalance(mine))
            compose.awaitText("View on Solscan")
        }
    }

    @Test fun reminderConfirmedRecordsTheSignatureOnTheSendersCard() {
        AppRepository.addContact("Alice", other.address)
        // The signature is stored on the sender's contact card, and a "Reminder Confirmed!"
        // notification is shown.
        push("type" to "reminder_confirmed", "fromWallet" to other.address, "txSignature" to "sig123")
        assertEquals("sig123", AppRepository.contacts.value.single().lastConfirmationTx)
        assertTrue(TestApp.notifications().any { it.extras.getString("android.title") == "Reminder Confirmed!" })
    }

    @Test fun aNewTokenIsRegisteredOnlyWhileAWalletIsConnected() {
        val service = Robolectric.buildService(GalreVioMessagingService::class.java).create().get()
        // With no wallet connected yet, this token must not be registered.
        service.onNewToken("token-without-wallet")
        AppRepository.connectWallet(other.address)
        service.onNewToken("token-with-wallet")
        compose.await { StandIns.relay.registrations.isNotEmpty() }
        // The short sleep lets any later registration arrive, so single() would catch a second
        // one.
        Thread.sleep(200)
        val registered = StandIns.relay.registrations.single()
        assertEquals("token-with-wallet", registered.getString("fcmToken"))
        assertEquals(other.address, registered.getString("walletAddress"))
    }
}
