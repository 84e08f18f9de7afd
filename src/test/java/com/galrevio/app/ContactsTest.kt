/*
 * Drives the Contacts screen in Compose against the chain and relay. It adds, accepts, rejects,
 * re-requests, tops up, renames and deletes contacts. Each test checks the on-chain pair status
 * and the AppRepository state, and reads failures from the latest toast. setUp onboards the app
 * user with a funded embedded wallet and funds the other person, so either side can sign. The
 * helpers set up a pair from one side or the other before the screen is launched.
 */
package com.galrevio.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.solana.ReminderScheduler
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import com.galrevio.app.solana.WalletConnectionManager.Companion.base58Decode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ContactsTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val programId = base58Decode(GalreVioConfig.PROGRAM_ID)
    private val other = OtherPerson()
    /**
     * The embedded wallet's address, set again in each setUp.
     */
    private lateinit var mine: String

    @Before fun setUp() {
        TestApp.fresh()
        mine = TestApp.onboardedWithEmbeddedWallet()
        other.fund()
    }

    /**
     * The other person is userA and the app user is userB here, so on chain the app user is the
     * one who answers. The escrow is 10_000_000 lamports, which the rejection test expects to see
     * refunded in full.
     */
    private fun otherAsksForPair() = other.send { TransactionBuilder.buildCreatePairRequest(other.publicKey, base58Decode(mine), 10_000_000L, it, programId) }

    /**
     * Polls the chain while idling the main looper, because the app sends its transactions off the
     * main thread and posts results back.
     */
    private fun awaitPairStatus(userA: String, userB: String, status: PairStatus) =
        compose.await { TestApp.pairStatus(userA, userB) == status }

    @Test fun addingAContactSendsThePairRequest() {
        // Waiting for the empty-list text shows that the splash screen has passed and that there
        // are no contacts yet.
        TestApp.launch(compose, "No contacts yet.\nTap + to add one.").use {
            compose.onNodeWithContentDescription("Add Contact").performClick()
            compose.onNodeWithText("Name").performTextInput("Bob")
            compose.onNodeWithText("Wallet address").performTextInput(other.address)
            compose.onNodeWithText("Add").performClick()
            // A contact added in the app makes the app user the requester, so the status is read
            // with mine first.
            awaitPairStatus(mine, other.address, PairStatus.Pending)
            compose.awaitText("Bob")
            compose.awaitText("Care recipient")
        }
    }

    @Test fun acceptingAnIncomingRequestAddsTheCaregiver() {
        otherAsksForPair()
        // The request is only added to the repository here. Its on-chain account comes from
        // otherAsksForPair above.
        AppRepository.addIncomingRequest(other.address, "Alice")
        TestApp.launch(compose, "Accept").use {
            compose.onNodeWithText("Accept").performClick()
            awaitPairStatus(other.address, mine, PairStatus.Accepted)
            compose.awaitText("Caregiver")
            compose.onNodeWithText("Alice").assertExists()
            compose.onNodeWithText("Accepted").assertExists()
            assertTrue(AppRepository.incomingRequests.value.isEmpty())
            assertEquals(listOf(other.address), AppRepository.contacts.value.map { it.walletAddress })
        }
    }

    @Test fun aFailedAnswerToARequestKeepsItListedAndSaysWhy() {
        AppRepository.addIncomingRequest(other.address, "Alice")
        TestApp.launch(compose, "Accept").use {
            // This test sends nothing on chain, so both answers fail simulation with
            // AccountNotInitialized. The toast is reset before each click so the wait sees the new
            // one, and the request must stay listed after each failure.
            listOf("Accept", "Reject").forEach { answer ->
                ShadowToast.reset()
                compose.onNodeWithText(answer).performClick()
                compose.await { ShadowToast.getTextOfLatestToast() != null }
                assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: RPC error: Transaction simulation failed: Program failed: AccountNotInitialized"))
                assertEquals(1, AppRepository.incomingRequests.value.size)
            }
            assertTrue(AppRepository.contacts.value.isEmpty())
        }
    }

    @Test fun rejectingAnIncomingRequestRefundsTheEscrow() {
        otherAsksForPair()
        // The balance is read after the request has paid its escrow. Rejecting should then return
        // exactly those 10_000_000 lamports, so after = before + 10_000_000.
        val before = runBlocking { SolanaRpcClient().getBalance(other.address) }
        AppRepository.addIncomingRequest(other.address)
        TestApp.launch(compose, "Reject").use {
            compose.onNodeWithText("Reject").performClick()
            awaitPairStatus(other.address, mine, PairStatus.Rejected)
            compose.await { AppRepository.incomingRequests.value.isEmpty() }
            val after = runBlocking { SolanaRpcClient().getBalance(other.address) }
            assertEquals(before + 10_000_000L, after)
        }
    }

    /**
     * The embedded wallet asks the other person for a pair with the given escrow, and the other
     * person answers it. The local contact then gets the matching status, so the screen and the
     * chain agree.
     */
    private fun contactWithPair(escrow: Long, accept: Boolean) {
        other.answerPairFromEmbeddedWallet(escrow, accept)
        val bob = AppRepository.addContact("Bob", other.address)
        AppRepository.updateContactStatus(bob.id, if (accept) PairStatus.Accepted else PairStatus.Rejected)
    }

    @Test fun aRejectedRecipientIsOfferedTheRequestAgainAndSynced() {
        contactWithPair(10_000_000L, accept = false)
        TestApp.launch(compose, "Rejected").use {
            // The rejected pair account still exists on chain, so asking again finds it and syncs
            // its status instead of sending. The toast text must match exactly.
            compose.onNodeWithContentDescription("Request pairing").assertIsEnabled().performClick()
            compose.await { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Pair already on-chain (Rejected) — synced", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun aPairRequestAgainDuringANetworkOutageSaysWhy() {
        val bob = AppRepository.addContact("Bob", other.address)
        AppRepository.updateContactStatus(bob.id, PairStatus.Rejected)
        // Points the RPC URL at a local port, so the re-request cannot reach the chain. The
        // contact has to keep its Rejected status.
        System.setProperty("galrevio.rpc.url", "http://127.0.0.1:1")
        TestApp.launch(compose, "Bob").use {
            compose.onNodeWithContentDescription("Request pairing").performClick()
            compose.await { ShadowToast.getTextOfLatestToast() != null }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "))
            assertEquals(PairStatus.Rejected, AppRepository.contacts.value.single().pairStatus)
        }
    }

    @Test fun topUpRaisesALowEscrowAndTheLowChipGoes() {
        // The escrow starts at 1_000_000, which shows the Low chip. Topping up adds 10_000_000,
        // which gives 11_000_000, and the chip must then go away.
        contactWithPair(1_000_000L, accept = true)
        TestApp.launch(compose, "Low").use {
            compose.onNodeWithContentDescription("Fund contact escrow").performClick()
            compose.onNodeWithText("Top up").performClick()
            compose.await { AppRepository.contacts.value.single().escrowBalance == 11_000_000L }
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Low").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun renameThenDeleteWithItsScheduledWorkAndItStaysDeleted() {
        contactWithPair(10_000_000L, accept = true)
        val contact = AppRepository.contacts.value.single()
        // Schedules reminder r1, whose unique work name is "reminder_r1". Deleting the contact has
        // to cancel that work.
        ReminderScheduler.scheduleReminder(TestApp.context, "r1", contact.id, other.address, mine, 9, 0)
        TestApp.launch(compose, "Bob").use {
            compose.onNodeWithContentDescription("Rename").performClick()
            compose.onNodeWithText("Name").performTextClearance()
            compose.onNodeWithText("Name").performTextInput("Robert")
            compose.onNodeWithText("Save").performClick()
            compose.awaitText("Robert")

            compose.onNodeWithContentDescription("Delete").performClick()
            compose.onNodeWithText("Delete").performClick()
            compose.awaitText("No contacts yet.\nTap + to add one.")
            val work = WorkManager.getInstance(TestApp.context).getWorkInfosForUniqueWork("reminder_r1").get().single()
            assertEquals(WorkInfo.State.CANCELLED, work.state)
            // Leaves the tab and comes back, then waits a further second. This checks that the
            // deleted contact does not return to the list or to the repository.
            compose.onNodeWithText("Info").performClick()
            compose.onNodeWithText("Contacts").performClick()
            compose.awaitText("No contacts yet.\nTap + to add one.")
            val settled = System.currentTimeMillis() + 1_000
            compose.await { System.currentTimeMillis() > settled }
            assertTrue(AppRepository.contacts.value.isEmpty())
        }
    }
}
