/*
 * Reads each accepted pair's escrow balance from the chain and writes it into the matching contact
 * in AppRepository. For each contact in the Recipient role it derives the escrow address from the
 * user's key and the contact's key, asks the RPC client for its lamport balance and stores it.
 */
package com.galrevio.app.solana

import android.util.Log
import com.galrevio.app.data.model.ContactRole
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.repository.AppRepository

/**
 * Batch-refresh escrow balances for all Accepted pairs from chain.
 */
object EscrowBalanceRefresher {

    suspend fun refreshAll(
        rpc: SolanaRpcClient,
        programId: ByteArray,
        userAPubkey: String, // sender (self)
    ) {
        val userA = WalletConnectionManager.base58Decode(userAPubkey)
        // A single snapshot of the list; contacts added during the loop are not refreshed in this
        // pass.
        val contacts = AppRepository.contacts.value

        // Only check contacts where we're the sender (we deposit to them)
        val senderContacts = contacts.filter {
            it.pairStatus == PairStatus.Accepted && it.role == ContactRole.Recipient
        }

        for (contact in senderContacts) {
            try {
                val userB = WalletConnectionManager.base58Decode(contact.walletAddress)
                // The user's key is passed first and the contact's second, in that order, for
                // every contact.
                val (escrowPda, _) = PdaDerivation.findEscrowPda(userA, userB, programId)
                val escrowPdaBase58 = WalletConnectionManager.base58Encode(escrowPda)
                val lamports = rpc.getBalance(escrowPdaBase58)
                AppRepository.updateContactEscrow(contact.id, lamports)
            } catch (e: Exception) {
                Log.w("EscrowRefresher", "Failed to refresh ${contact.name}: ${e.message}")
            }
        }
    }
}
