/*
 * Sends pair requests from the embedded wallet to the test chain and reads the result back. A
 * request creates a pair account that reads as Pending. A scan from the other user's side turns
 * that account into a restored contact. The tests also check that refusals reach the caller as
 * exceptions: an unfunded sender gets an RPC error, and repeating a request hits the account that
 * already exists.
 */
package com.galrevio.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrevio.app.data.model.ContactRole
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.solana.PairAccountReader
import com.galrevio.app.solana.PairAccountScanner
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import com.galrevio.app.solana.WalletConnectionManager.Companion.base58Decode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChainTest {
    /**
     * The program id is decoded once into raw bytes, because the builders and the reader take
     * bytes. The scanner takes the base58 string from config instead.
     */
    private val programId = base58Decode(GalreVioConfig.PROGRAM_ID)
    private lateinit var rpc: SolanaRpcClient

    @Before fun setUp() {
        TestApp.fresh()
        // The client is made after fresh(), so each test talks to a chain and stores that have
        // just been reset.
        rpc = SolanaRpcClient()
    }

    /**
     * Fetches a new blockhash for every call and signs with the embedded wallet, so userA must be
     * that wallet's key. The escrow amount always comes from config.
     */
    private suspend fun pairRequest(userA: ByteArray, userB: ByteArray) = EmbeddedWalletManager.signAndSendTransaction(
        TransactionBuilder.buildCreatePairRequest(userA, userB, GalreVioConfig.ESCROW_AMOUNT_LAMPORTS, rpc.getLatestBlockhash(), programId)
    )

    @Test fun pairRequestLandsPendingAndIsRestoredForTheOtherUser() = runBlocking {
        val walletA = EmbeddedWalletManager.createWallet(TestApp.context)
        rpc.requestAirdrop(walletA)
        val walletB = TestApp.newWalletAddress()
        val userA = base58Decode(walletA)
        val userB = base58Decode(walletB)
        // No request has been sent yet, so there is no pair account and the reader returns null.
        assertNull(PairAccountReader.readPairStatus(rpc, userA, userB, programId))

        pairRequest(userA, userB)

        assertEquals(PairStatus.Pending, PairAccountReader.readPairStatus(rpc, userA, userB, programId))
        // Scans as walletB, the second user of the pair. single() fails unless exactly one contact
        // comes back, and that contact is walletA in the Caregiver role, because A asked.
        PairAccountScanner.scanAndRestore(rpc, GalreVioConfig.PROGRAM_ID, walletB)
        val restored = AppRepository.contacts.value.single()
        assertEquals(walletA, restored.walletAddress)
        assertEquals(ContactRole.Caregiver, restored.role)
        assertEquals(PairStatus.Pending, restored.pairStatus)
    }

    @Test fun refusedRequestsSurfaceAsExceptions() = runBlocking {
        val walletA = EmbeddedWalletManager.createWallet(TestApp.context)
        val userA = base58Decode(walletA)
        val userB = base58Decode(TestApp.newWalletAddress())
        // walletA has never been airdropped here, so sending fails and the message starts with
        // "RPC error".
        val unpaid = runCatching { pairRequest(userA, userB) }.exceptionOrNull()
        assertTrue("$unpaid", unpaid?.message?.startsWith("RPC error") == true)

        rpc.requestAirdrop(walletA)
        pairRequest(userA, userB)
        // The same two users map to the same pair account, so the repeated request fails with
        // "already in use".
        val second = runCatching { pairRequest(userA, userB) }.exceptionOrNull()
        assertTrue("$second", second?.message?.contains("already in use") == true)
    }
}
