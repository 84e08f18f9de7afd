package com.galrevio.app.solana

import com.galrevio.app.data.model.PairStatus

object PairAccountReader {

    /**
     * Reads the current PairStatus for two users from the on-chain PairAccount PDA.
     * Returns null if the pair account does not exist.
     */
    suspend fun readPairStatus(
        rpc: SolanaRpcClient,
        userA: ByteArray,
        userB: ByteArray,
        programId: ByteArray
    ): PairStatus? {
        // Only the address is kept; the bump is dropped. userA and userB must be passed in the
        // same order as at creation, since swapping them derives another account.
        val (pda) = PdaDerivation.findPairPda(userA, userB, programId)
        val pdaBase58 = WalletConnectionManager.base58Encode(pda)

        val data = rpc.getAccountInfo(pdaBase58) ?: return null
        // The status byte sits at offset 72
        if (data.size < 73) return null

        // The byte is signed, so values 128 and up become negative. Any value outside 0..2 returns
        // null, the same as a missing account.
        return when (data[72].toInt()) {
            0 -> PairStatus.Pending
            1 -> PairStatus.Accepted
            2 -> PairStatus.Rejected
            else -> null
        }
    }
}
