/*
 * Drives the app's Compose screens under Robolectric through its wallet flows and checks each
 * outcome on screen, in AppRepository and on chain. Each test starts from TestApp.fresh(), opens
 * the app with TestApp.launch inside use, and finds nodes by their text. A TestApp.restartProcess
 * between two launches means the checks that follow it test what outlasts a restart. Chain state
 * is prepared or read directly with TransactionBuilder, SolanaRpcClient and PdaDerivation,
 * converting between base58 strings and raw keys.
 */
package com.galrevio.app

import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.util.Base64
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrevio.app.data.model.ContactRole
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.solana.PdaDerivation
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import com.galrevio.app.solana.WalletConnectionManager.Companion.base58Decode
import com.galrevio.app.solana.WalletConnectionManager.Companion.base58Encode
import com.solana.mobilewalletadapter.clientlib.StandInWallet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WalletTest {
    @get:Rule val compose = mainThreadComposeRule()

    @Before fun setUp() = TestApp.fresh()

    /**
     * Adding Bob must put a Pending pair on chain. Its escrow PDA, derived with this wallet first
     * and Bob second, must hold 10_000_000 lamports (0.01 SOL). After a restart the app must open
     * on Bob with the same embedded key.
     */
    @Test fun onboardingWithEmbeddedWalletReachesMainAndSurvivesRestart() {
        val bob = OtherPerson()
        TestApp.launch(compose, "Get Started").use {
            compose.onNodeWithText("Get Started").performClick()
            compose.onNodeWithText("Create New Wallet").performClick()
            compose.awaitText("Add your first contact")
            val mine = AppRepository.wallet.value.publicKey!!
            compose.onNodeWithText("Name").performTextInput("Bob")
            compose.onNodeWithText("Wallet address").performTextInput(bob.address)
            compose.onNodeWithText("Add Contact").performClick()
            compose.awaitText("You're all set!")
            assertEquals(PairStatus.Pending, TestApp.pairStatus(mine, bob.address))
            val escrow = PdaDerivation.findEscrowPda(base58Decode(mine), bob.publicKey, base58Decode(GalreVioConfig.PROGRAM_ID)).first
            assertEquals(10_000_000L, runBlocking { SolanaRpcClient().getBalance(base58Encode(escrow)) })
            compose.onNodeWithText("Finish").performClick()
            compose.awaitText("Bob")
        }
        // Read before restartProcess so that the check after it compares with the key from before
        // the restart.
        val mine = AppRepository.wallet.value.publicKey
        TestApp.restartProcess()
        TestApp.launch(compose, "Bob").use {
            assertTrue(AppRepository.wallet.value.isEmbedded)
            assertEquals(mine, EmbeddedWalletManager.getPublicKeyBase58())
        }
    }

    /**
     * Two pairs are placed on chain first: one from carer to the StandInWallet key, and one from
     * that key to caredFor. After connecting, the first must come back as a Caregiver contact and
     * the second as a Recipient, so the role follows which side of the pair the wallet is on.
     */
    @Test fun connectingAnExistingWalletNeedsAWalletAppAndRestoresItsPairs() {
        val programId = base58Decode(GalreVioConfig.PROGRAM_ID)
        val caredFor = OtherPerson()
        // Funded because, as the first party, the carer pays the 10_000_000-lamport escrow. The
        // airdrop below does the same for the StandInWallet key.
        val carer = OtherPerson().apply { fund() }
        carer.send { TransactionBuilder.buildCreatePairRequest(carer.publicKey, StandInWallet.publicKey, 10_000_000L, it, programId) }
        runBlocking {
            val rpc = SolanaRpcClient()
            rpc.requestAirdrop(base58Encode(StandInWallet.publicKey))
            val request = TransactionBuilder.buildCreatePairRequest(StandInWallet.publicKey, caredFor.publicKey, 10_000_000L, rpc.getLatestBlockhash(), programId)
            rpc.sendTransaction(Base64.encodeToString(StandInWallet.sign(request), Base64.NO_WRAP))
        }
        TestApp.launch(compose, "Get Started").use {
            compose.onNodeWithText("Get Started").performClick()
            compose.onNodeWithText("Connect Existing Wallet").performClick()
            compose.awaitText("Could not connect. Is Phantom installed?")

            // Until an activity resolves StandInWallet.associationIntent(), connecting reports
            // that no wallet was found. Registering one through Robolectric's package manager lets
            // the second click connect.
            shadowOf(TestApp.context.packageManager).addResolveInfoForIntent(
                StandInWallet.associationIntent(),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "wallet.app"; name = "Wallet" } }
            )
            compose.onNodeWithText("Connect Existing Wallet").performClick()
            compose.awaitText("Add your first contact")
            assertEquals(base58Encode(StandInWallet.publicKey), AppRepository.wallet.value.publicKey)
            assertFalse(AppRepository.wallet.value.isEmbedded)
            val restored = AppRepository.contacts.value.associate { it.walletAddress to it.role }
            assertEquals(mapOf(caredFor.address to ContactRole.Recipient, carer.address to ContactRole.Caregiver), restored)
        }
    }

    @Test fun walletTabAirdropRaisesBalanceAndDisconnectForgetsTheWallet() {
        TestApp.onboardedWithEmbeddedWallet()
        TestApp.launch(compose, "Wallet").use {
            compose.onNodeWithText("Wallet").performClick()
            // 1.0000 SOL is the balance TestApp.onboardedWithEmbeddedWallet leaves, so the airdrop
            // must add exactly 1 SOL.
            compose.awaitText("1.0000 SOL")
            compose.onNodeWithText("Request Devnet Airdrop").performClick()
            compose.awaitText("2.0000 SOL")
            compose.onNodeWithText("Disconnect").performClick()
            compose.awaitText("No wallet connected.")
            assertFalse(AppRepository.wallet.value.connected)
            assertFalse(EmbeddedWalletManager.hasExistingWallet(TestApp.context))
        }
    }

    @Test fun settingsAreKeptAcrossRestart() {
        AppRepository.setOnboardingComplete()
        TestApp.launch(compose, "Settings").use {
            compose.onNodeWithText("Settings").performClick()
            // onNode needs exactly one match, so this is the only toggleable node. One click must
            // leave it off after the restart, which means auto top-up starts on.
            compose.onNode(isToggleable()).performClick()
            // Cleared first so that 0.05 replaces the old value rather than being appended. 0.05
            // SOL × 1_000_000_000 = 50_000_000 lamports, as checked below.
            compose.onNodeWithText("Top-up amount (SOL)").performTextClearance()
            compose.onNodeWithText("Top-up amount (SOL)").performTextInput("0.05")
        }
        TestApp.restartProcess()
        assertFalse(AppRepository.settings.value.autoTopUpEnabled)
        assertEquals(50_000_000L, AppRepository.settings.value.autoTopUpLamports)
        TestApp.launch(compose, "Settings").use {
            compose.onNodeWithText("Settings").performClick()
            compose.onNode(isToggleable()).assertIsOff()
            compose.onNodeWithText("0.05").assertExists()
        }
    }
}
