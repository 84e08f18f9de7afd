package com.galrevio.app.solana

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Constructs unsigned Solana transactions for the Galrevio escrow program.
 *
 * Each build function returns a byte array containing the *unsigned* serialized
 * transaction, with zeroed placeholder signatures for every required signer.
 */
object TransactionBuilder {

    // ── Discriminators (first 8 bytes of SHA-256 of "global:<ix_name>") ──

    private fun anchorDiscriminator(instructionName: String): ByteArray {
        // The name must match the program's instruction name exactly. Any change in spelling or
        // case gives a different 8-byte prefix.
        val digest = MessageDigest.getInstance("SHA-256")
        // Kotlin's toByteArray() encodes as UTF-8.
        val hash = digest.digest("global:$instructionName".toByteArray())
        return hash.copyOfRange(0, 8)
    }

    // ── Instruction builders ───────────────────────────────────────────

    /**
     * Build a `create_pair_request` instruction.
     *
     * Passes the pair and escrow PDAs between userA and userB together with
     * [escrowAmount] as the instruction argument.
     */
    fun buildCreatePairRequest(
        userA: ByteArray,           // request creator, fee payer
        userB: ByteArray,
        escrowAmount: Long,
        recentBlockhash: String,    // base58 blockhash
        programId: ByteArray
    ): ByteArray {
        val (pairPda, _) = PdaDerivation.findPairPda(userA, userB, programId)
        val (escrowPda, _) = PdaDerivation.findEscrowPda(userA, userB, programId)

        val discriminator = anchorDiscriminator("create_pair_request")

        // Instruction data: discriminator (8 bytes) + escrowAmount (u64 LE)
        val data = ByteBuffer.allocate(8 + 8)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(discriminator)
            .putLong(escrowAmount)
            .array()

        // Accounts in order:
        // 0. [signer, writable] user_a
        // 1. []                 user_b
        // 2. [writable]         pair_account (PDA)
        // 3. [writable]         escrow_account (PDA)
        // 4. []                 system_program
        val accounts = listOf(
            AccountMeta(userA, isSigner = true, isWritable = true),
            AccountMeta(userB, isSigner = false, isWritable = false),
            AccountMeta(pairPda, isSigner = false, isWritable = true),
            AccountMeta(escrowPda, isSigner = false, isWritable = true),
            AccountMeta(SYSTEM_PROGRAM, isSigner = false, isWritable = false)
        )

        val instruction = Instruction(programId, accounts, data)
        // user_a pays the fee and is the only signer, so the result carries one placeholder
        // signature.
        return buildTransaction(userA, recentBlockhash, listOf(instruction))
    }

    /**
     * Build an `accept_pair_request` instruction.
     *
     * The user_b counterparty accepts the request and pays the fee.
     */
    fun buildAcceptPairRequest(
        userA: ByteArray,
        userB: ByteArray,           // the one accepting
        recentBlockhash: String,
        programId: ByteArray
    ): ByteArray {
        // Every builder passes userA then userB in the same order, so all of them derive the same
        // pair PDA for one pair.
        val (pairPda, _) = PdaDerivation.findPairPda(userA, userB, programId)

        val discriminator = anchorDiscriminator("accept_pair_request")

        // Accounts:
        // 0. [signer]           user_b
        // 1. [writable]         pair_account
        val accounts = listOf(
            AccountMeta(userB, isSigner = true, isWritable = false),
            AccountMeta(pairPda, isSigner = false, isWritable = true)
        )

        // accept_pair_request takes no arguments, so the instruction data is only the 8-byte
        // discriminator.
        val instruction = Instruction(programId, accounts, discriminator)
        // The fee payer passed here becomes account index 0 and the only signer.
        return buildTransaction(userB, recentBlockhash, listOf(instruction))
    }

    /**
     * Build a `reject_pair_request` instruction.
     *
     * The user_b counterparty rejects the request and pays the fee.
     */
    fun buildRejectPairRequest(
        userA: ByteArray,
        userB: ByteArray,
        recentBlockhash: String,
        programId: ByteArray
    ): ByteArray {
        val (pairPda, _) = PdaDerivation.findPairPda(userA, userB, programId)
        val (escrowPda, _) = PdaDerivation.findEscrowPda(userA, userB, programId)

        val discriminator = anchorDiscriminator("reject_pair_request")

        // Accounts:
        // 0. [signer]           user_b
        // 1. [writable]         user_a
        // 2. [writable]         pair_account
        // 3. [writable]         escrow_account
        // 4. []                 system_program
        val accounts = listOf(
            AccountMeta(userB, isSigner = true, isWritable = false),
            AccountMeta(userA, isSigner = false, isWritable = true),
            AccountMeta(pairPda, isSigner = false, isWritable = true),
            AccountMeta(escrowPda, isSigner = false, isWritable = true),
            AccountMeta(SYSTEM_PROGRAM, isSigner = false, isWritable = false)
        )

        val instruction = Instruction(programId, accounts, discriminator)
        return buildTransaction(userB, recentBlockhash, listOf(instruction))
    }

    /**
     * Build a `send_reminder` instruction.
     *
     * Targets the ReminderAccount PDA for a specific scheduled_time.
     */
    fun buildSendReminder(
        userA: ByteArray,           // reminder creator (caller)
        userB: ByteArray,           // counterparty
        scheduledTime: Long,        // timestamp for this reminder
        recentBlockhash: String,
        programId: ByteArray
    ): ByteArray {
        val (pairPda, _) = PdaDerivation.findPairPda(userA, userB, programId)
        // Each distinct scheduledTime yields a separate reminder account under the same pair.
        val (reminderPda, _) = PdaDerivation.findReminderPda(pairPda, scheduledTime, programId)

        val discriminator = anchorDiscriminator("send_reminder")

        // Instruction data: discriminator (8 bytes) + scheduled_time (i64 LE)
        val data = ByteBuffer.allocate(8 + 8)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(discriminator)
            .putLong(scheduledTime)
            .array()

        // Accounts:
        // 0. [signer, writable] user_a (caller)
        // 1. []                 pair_account
        // 2. [writable]         reminder_account (PDA)
        // 3. []                 system_program
        val accounts = listOf(
            AccountMeta(userA, isSigner = true, isWritable = true),
            AccountMeta(pairPda, isSigner = false, isWritable = false),
            AccountMeta(reminderPda, isSigner = false, isWritable = true),
            AccountMeta(SYSTEM_PROGRAM, isSigner = false, isWritable = false)
        )

        val instruction = Instruction(programId, accounts, data)
        return buildTransaction(userA, recentBlockhash, listOf(instruction))
    }

    /**
     * Build a `confirm_reminder` instruction.
     *
     * Signed by the counterparty (user_b), who also pays the fee.
     */
    fun buildConfirmReminder(
        userA: ByteArray,
        userB: ByteArray,
        scheduledTime: Long,
        recentBlockhash: String,
        programId: ByteArray
    ): ByteArray {
        val (pairPda, _) = PdaDerivation.findPairPda(userA, userB, programId)
        val (escrowPda, _) = PdaDerivation.findEscrowPda(userA, userB, programId)
        // The reminder PDA is seeded from the pair PDA and scheduledTime. Confirming needs the
        // exact scheduledTime that was used in send_reminder to reach the same account.
        val (reminderPda, _) = PdaDerivation.findReminderPda(pairPda, scheduledTime, programId)

        val discriminator = anchorDiscriminator("confirm_reminder")

        // Accounts:
        // 0. [signer]           user_b (confirming party)
        // 1. [writable]         reminder_account
        // 2. []                 pair_account
        // 3. [writable]         escrow_account
        val accounts = listOf(
            AccountMeta(userB, isSigner = true, isWritable = false),
            AccountMeta(reminderPda, isSigner = false, isWritable = true),
            AccountMeta(pairPda, isSigner = false, isWritable = false),
            AccountMeta(escrowPda, isSigner = false, isWritable = true)
        )

        val instruction = Instruction(programId, accounts, discriminator)
        return buildTransaction(userB, recentBlockhash, listOf(instruction))
    }

    /**
     * Build a `top_up_escrow` instruction.
     *
     * @param amount Amount passed to the program as the top-up argument.
     */
    fun buildTopUpEscrow(
        userA: ByteArray,
        userB: ByteArray,
        amount: Long,
        recentBlockhash: String,
        programId: ByteArray
    ): ByteArray {
        val (pairPda, _) = PdaDerivation.findPairPda(userA, userB, programId)
        val (escrowPda, _) = PdaDerivation.findEscrowPda(userA, userB, programId)

        val discriminator = anchorDiscriminator("top_up_escrow")

        // Instruction data: discriminator (8 bytes) + amount (u64 LE)
        val data = ByteBuffer.allocate(8 + 8)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(discriminator)
            .putLong(amount)
            .array()

        // Accounts:
        // 0. [signer, writable] user_a
        // 1. []                 pair_account
        // 2. [writable]         escrow_account
        // 3. []                 system_program
        val accounts = listOf(
            AccountMeta(userA, isSigner = true, isWritable = true),
            AccountMeta(pairPda, isSigner = false, isWritable = false),
            AccountMeta(escrowPda, isSigner = false, isWritable = true),
            AccountMeta(SYSTEM_PROGRAM, isSigner = false, isWritable = false)
        )

        val instruction = Instruction(programId, accounts, data)
        return buildTransaction(userA, recentBlockhash, listOf(instruction))
    }

    // ── Transaction assembly ───────────────────────────────────────────

    data class AccountMeta(
        val pubkey: ByteArray,
        val isSigner: Boolean,
        val isWritable: Boolean
    )

    /**
     * Data classes holding ByteArray compare those fields by reference. Equality of these types is
     * therefore not content equality.
     */
    data class Instruction(
        val programId: ByteArray,
        val accounts: List<AccountMeta>,
        val data: ByteArray
    )

    /**
     * Assemble a legacy Solana transaction message:
     *
     * [num_required_signatures] [num_readonly_signed]
     * [num_readonly_unsigned] [compact_array_of_account_keys]
     * [recent_blockhash] [compact_array_of_instructions]
     */
    private fun buildTransaction(
        feePayer: ByteArray,
        recentBlockhash: String,
        instructions: List<Instruction>
    ): ByteArray {
        /**
         * Keys are held as List<Byte> because ByteArray compares by identity. Lists compare by
         * content, so the same pubkey met twice merges into one entry.
         */
        data class AccKey(
            val key: List<Byte>,
            var isSigner: Boolean,
            var isWritable: Boolean
        )

        // Collect all unique account keys, preserving order
        val accountMap = linkedMapOf<List<Byte>, AccKey>()

        // Fee payer is always first, signer + writable
        val feePayerKey = feePayer.toList()
        accountMap[feePayerKey] = AccKey(feePayerKey, isSigner = true, isWritable = true)

        for (ix in instructions) {
            for (acc in ix.accounts) {
                val key = acc.pubkey.toList()
                val existing = accountMap[key]
                if (existing != null) {
                    // A repeated key keeps the strongest privilege seen. accept_pair_request lists
                    // user_b as a readonly signer, but user_b is also the fee payer, so it stays
                    // writable.
                    existing.isSigner = existing.isSigner || acc.isSigner
                    existing.isWritable = existing.isWritable || acc.isWritable
                } else {
                    accountMap[key] = AccKey(key, acc.isSigner, acc.isWritable)
                }
            }
            // Program ID is readonly, unsigned
            val progKey = ix.programId.toList()
            /**
             * A program ID is added only if absent. If it already appeared as an account, its
             * earlier flags are kept.
             */
            if (progKey !in accountMap) {
                accountMap[progKey] = AccKey(progKey, false, false)
            }
        }

        // Sort: signers first, writable before readonly within each group
        val sortedAccounts = accountMap.values.sortedWith(
            compareByDescending<AccKey> { it.isSigner }
                .thenByDescending { it.isWritable }
        )

        /**
         * sortedWith is stable, so keys keep their insertion order within each group. The fee
         * payer was inserted first as signer and writable, so it always stays at index 0. The
         * indices assigned here are the ones instructions refer to below.
         */
        val keyIndex = sortedAccounts.mapIndexed { i, k -> k.key to i }.toMap()

        /**
         * For create_pair_request the sorted keys are user_a, pair, escrow, user_b, system
         * program, program ID. That gives a header of 1, 0, 3.
         */
        val numSigners = sortedAccounts.count { it.isSigner }
        val numReadonlySigned = sortedAccounts.count { it.isSigner && !it.isWritable }
        val numReadonlyUnsigned = sortedAccounts.count { !it.isSigner && !it.isWritable }

        // Decode recent blockhash from base58
        val blockhashBytes = WalletConnectionManager.base58Decode(recentBlockhash)

        // Serialize message
        val msgBuf = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN)

        // Header
        msgBuf.put(numSigners.toByte())
        msgBuf.put(numReadonlySigned.toByte())
        msgBuf.put(numReadonlyUnsigned.toByte())

        // Account keys (compact-u16 length prefix)
        putCompactU16(msgBuf, sortedAccounts.size)
        for (acc in sortedAccounts) {
            msgBuf.put(acc.key.toByteArray())
        }

        // Recent blockhash
        msgBuf.put(blockhashBytes)

        // Instructions (compact-u16 count)
        putCompactU16(msgBuf, instructions.size)
        for (ix in instructions) {
            // Both lookups always find their key, because every program ID and account was put
            // into accountMap above.
            msgBuf.put(keyIndex[ix.programId.toList()]!!.toByte())
            // Account indices (compact-u16 length)
            putCompactU16(msgBuf, ix.accounts.size)
            for (acc in ix.accounts) {
                msgBuf.put(keyIndex[acc.pubkey.toList()]!!.toByte())
            }
            // Instruction data (compact-u16 length)
            putCompactU16(msgBuf, ix.data.size)
            msgBuf.put(ix.data)
        }

        /**
         * Trims the 2048-byte scratch buffer to the bytes actually written.
         */
        val messageBytes = msgBuf.array().copyOf(msgBuf.position())

        // Full transaction: signature count (1) + placeholder signatures + message
        val txBuf = ByteBuffer.allocate(1 + numSigners * 64 + messageBytes.size)
        /**
         * The signature count is written as one raw byte. For counts below 0x80 this is identical
         * to the compact-u16 encoding.
         */
        txBuf.put(numSigners.toByte())
        // Placeholder signatures (64 bytes each, zeroed)
        repeat(numSigners) { txBuf.put(ByteArray(64)) }
        /**
         * The zeroed signatures line up with the first numSigners account keys in sorted order,
         * which is where signatures are later placed.
         */
        txBuf.put(messageBytes)

        /**
         * txBuf is sized exactly, so this copy returns the whole buffer.
         */
        return txBuf.array().copyOf(txBuf.position())
    }

    // ── Helpers ────────────────────────────────────────────────────────

    private fun putCompactU16(buf: ByteBuffer, value: Int) {
        // Compact-u16 stores 7 bits per byte, low bits first, with the high bit marking that
        // another byte follows. For example, 300 (0x12C) becomes 0xAC 0x02.
        when {
            value < 0x80 -> {
                buf.put(value.toByte())
            }
            value < 0x4000 -> {
                buf.put((value and 0x7F or 0x80).toByte())
                buf.put((value shr 7).toByte())
            }
            else -> {
                // Three bytes cover values up to 0xFFFF. The last byte then holds only the top two
                // bits.
                buf.put((value and 0x7F or 0x80).toByte())
                buf.put((value shr 7 and 0x7F or 0x80).toByte())
                buf.put((value shr 14).toByte())
            }
        }
    }

    private val SYSTEM_PROGRAM = ByteArray(32) // all zeros = 11111111111111111111111111111111
}
