package com.galrevio.app.solana

import android.util.Log
import com.galrevio.app.data.model.Contact
import com.galrevio.app.data.model.ContactRole
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.repository.AppRepository

/**
 * Scans on-chain PairAccounts where the connected wallet is userA or userB
 * and restores any contacts that are missing locally.
 */
object PairAccountScanner {
    /**
     * Layout: 8 bytes before userA, userA at 8..40, userB at 40..72, and the status byte at 72.
     * The RPC filter matches only accounts of exactly 83 bytes.
     */
    private const val PAIR_SIZE = 83
    private const val USER_A_OFFSET = 8
    private const val USER_B_OFFSET = 40
    private const val STATUS_OFFSET = 72

    /**
     * Finds all PairAccounts where [myPubkeyBase58] is userA or userB and adds missing contacts.
     * Already-known contacts are not overwritten.
     */
    suspend fun scanAndRestore(
        rpc: SolanaRpcClient,
        programIdBase58: String,
        myPubkeyBase58: String
    ) {
        try {
            // This set grows as contacts are restored, so each wallet is added once. A wallet
            // found in both scans keeps the Recipient role from the first loop.
            val existing = AppRepository.contacts.value.map { it.walletAddress }.toMutableSet()

            // I am userA → these are my patients (I am the caretaker)
            val asA = rpc.getProgramAccounts(
                programId = programIdBase58,
                dataSize = PAIR_SIZE,
                memcmpOffset = USER_A_OFFSET,
                memcmpPubkeyBase58 = myPubkeyBase58
            )
            for (pda in asA) {
                val patientPubkey = WalletConnectionManager.base58Encode(
                    pda.data.copyOfRange(USER_B_OFFSET, USER_B_OFFSET + 32)
                )
                // The known-address check runs before the status parse. An account with an unknown
                // status is skipped and not recorded, so a later account for the same wallet can
                // still restore it.
                if (patientPubkey in existing) continue
                val status = parseStatus(pda.data) ?: continue
                restore(patientPubkey, ContactRole.Recipient, status)
                existing.add(patientPubkey)
            }

            // I am userB → these are the users managing my account (I am the patient)
            val asB = rpc.getProgramAccounts(
                programId = programIdBase58,
                dataSize = PAIR_SIZE,
                memcmpOffset = USER_B_OFFSET,
                memcmpPubkeyBase58 = myPubkeyBase58
            )
            for (pda in asB) {
                val caregiverPubkey = WalletConnectionManager.base58Encode(
                    pda.data.copyOfRange(USER_A_OFFSET, USER_A_OFFSET + 32)
                )
                if (caregiverPubkey in existing) continue
                val status = parseStatus(pda.data) ?: continue
                restore(caregiverPubkey, ContactRole.Caregiver, status)
                existing.add(caregiverPubkey)
            }
        } catch (e: Exception) {
            Log.w("PairScan", "scan failed: ${e.message}")
        }
    }

    private fun restore(walletAddress: String, role: ContactRole, status: PairStatus) {
        // The status is set in a second step, on the id of the newly added contact.
        val contact = AppRepository.addContact(
            name = abbreviated(walletAddress),
            walletAddress = walletAddress,
            role = role
        )
        AppRepository.updateContactStatus(contact.id, status)
    }

    private fun parseStatus(data: ByteArray): PairStatus? {
        if (data.size <= STATUS_OFFSET) return null
        return when (data[STATUS_OFFSET].toInt()) {
            0 -> PairStatus.Pending
            1 -> PairStatus.Accepted
            2 -> PairStatus.Rejected
            else -> null
        }
    }

    /**
     * For example, an address "abcd…wxyz" is shown as "User abcd…wxyz" (first 4 and last 4
     * characters).
     */
    private fun abbreviated(addr: String): String =
        "User ${addr.take(4)}…${addr.takeLast(4)}"
}
