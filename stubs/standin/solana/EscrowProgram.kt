// Part of the stand-in for the Solana devnet RPC node (see SolanaRpcStandIn): the escrow program's
// six instructions, run for real on the stand-in's accounts.
package standin.solana

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/** One instruction's accounts, with the signer and writable flags the message gives them. */
class InstructionAccount(val address: String, val key: ByteArray, val isSigner: Boolean, val isWritable: Boolean)

class EscrowProgram(val programId: String, private val accounts: MutableMap<String, Account>) {
    private val programKey = Base58.decodeKey(programId)

    companion object {
        const val PAIR_SIZE = 83
        const val REMINDER_SIZE = 8 + 32 + 8 + 1 + 8 + 1
        /** Lamports charged per signature; confirm_reminder pays user B's back from the escrow. */
        const val FEE_PER_SIGNATURE = 5_000L

        fun discriminator(prefix: String, name: String): List<Byte> =
            MessageDigest.getInstance("SHA-256").digest("$prefix:$name".toByteArray()).copyOf(8).toList()
    }

    private val instructions = listOf(
        "create_pair_request", "accept_pair_request", "reject_pair_request",
        "send_reminder", "confirm_reminder", "top_up_escrow"
    ).associateBy { discriminator("global", it) }

    fun execute(ix: List<InstructionAccount>, data: ByteArray, now: Long) {
        if (data.size < 8) throw RpcException("Program failed: InstructionFallbackNotFound")
        val args = ByteBuffer.wrap(data, 8, data.size - 8).order(ByteOrder.LITTLE_ENDIAN)
        when (instructions[data.copyOf(8).toList()]) {
            "create_pair_request" -> createPairRequest(ix, args.u64(), now)
            "accept_pair_request" -> answerPairRequest(ix, accept = true)
            "reject_pair_request" -> answerPairRequest(ix, accept = false)
            "send_reminder" -> sendReminder(ix, args.u64(), now)
            "confirm_reminder" -> confirmReminder(ix, now)
            "top_up_escrow" -> topUpEscrow(ix, args.u64())
            else -> throw RpcException("Program failed: InstructionFallbackNotFound")
        }
    }

    private fun ByteBuffer.u64(): Long {
        if (remaining() < 8) throw RpcException("Program failed: InstructionDidNotDeserialize")
        return long
    }

    private fun List<InstructionAccount>.at(index: Int, signer: Boolean = false, writable: Boolean = false): InstructionAccount {
        val account = getOrNull(index) ?: throw RpcException("Program failed: AccountNotEnoughKeys")
        if (signer && !account.isSigner) throw RpcException("Program failed: AccountNotSigner (${account.address})")
        if (writable && !account.isWritable) throw RpcException("Program failed: AccountNotMutable (${account.address})")
        return account
    }

    private fun expectPda(account: InstructionAccount, seeds: List<ByteArray>): Int {
        val (address, bump) = Pda.find(seeds, programKey)
        if (!address.contentEquals(account.key)) throw RpcException("Program failed: ConstraintSeeds (${account.address})")
        return bump
    }

    private fun pairSeeds(a: ByteArray, b: ByteArray) = listOf("pair".toByteArray(), a, b)
    private fun escrowSeeds(a: ByteArray, b: ByteArray) = listOf("escrow".toByteArray(), a, b)

    /** The program's pair account at [account], as user A, user B and its status byte. */
    private inner class PairState(val account: InstructionAccount) {
        val state = accounts[account.address]?.takeIf { it.owner == programId && it.data.size == PAIR_SIZE }
            ?: throw RpcException("Program failed: AccountNotInitialized (${account.address})")
        val userA: ByteArray = state.data.copyOfRange(8, 40)
        val userB: ByteArray = state.data.copyOfRange(40, 72)
        var status: Int
            get() = state.data[72].toInt()
            set(value) { state.data[72] = value.toByte() }
    }

    /** Moves lamports; a destination seen for the first time is made with [owner]. */
    private fun move(from: String, to: String, lamports: Long, owner: String) {
        val source = accounts[from]
        if (source == null || source.lamports < lamports) throw RpcException("Program failed: insufficient lamports in $from for $lamports")
        source.lamports -= lamports
        accounts.getOrPut(to) { Account(owner, 0) }.lamports += lamports
    }

    private fun createPairRequest(ix: List<InstructionAccount>, escrowAmount: Long, now: Long) {
        val userA = ix.at(0, signer = true, writable = true)
        val userB = ix.at(1)
        val pair = ix.at(2, writable = true)
        val escrow = ix.at(3, writable = true)
        val pairBump = expectPda(pair, pairSeeds(userA.key, userB.key))
        val escrowBump = expectPda(escrow, escrowSeeds(userA.key, userB.key))
        if (accounts.containsKey(pair.address)) throw RpcException("Program failed: account ${pair.address} already in use")
        move(userA.address, escrow.address, escrowAmount, programId)
        val data = ByteBuffer.allocate(PAIR_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .put(discriminator("account", "PairAccount").toByteArray())
            .put(userA.key).put(userB.key).put(0)
            .putLong(now).put(pairBump.toByte()).put(escrowBump.toByte())
        // Stored with 0 lamports and nothing charged to user A. On Solana, a new account holding
        // data must hold a rent-exempt balance, paid by whoever creates it.
        accounts[pair.address] = Account(programId, 0, data.array())
    }

    private fun answerPairRequest(ix: List<InstructionAccount>, accept: Boolean) {
        val userB = ix.at(0, signer = true)
        val pair = PairState(ix.at(if (accept) 1 else 2, writable = true))
        expectPda(pair.account, pairSeeds(pair.userA, pair.userB))
        if (!pair.userB.contentEquals(userB.key)) throw RpcException("Program failed: Unauthorized (not user B)")
        if (pair.status != 0) throw RpcException("Program failed: PairNotPending")
        if (accept) {
            pair.status = 1
            return
        }
        val userA = ix.at(1, writable = true)
        val escrow = ix.at(3, writable = true)
        if (!userA.key.contentEquals(pair.userA)) throw RpcException("Program failed: ConstraintHasOne (user_a)")
        expectPda(escrow, escrowSeeds(pair.userA, pair.userB))
        pair.status = 2
        accounts[escrow.address]?.let { move(escrow.address, userA.address, it.lamports, SYSTEM_PROGRAM) }
        accounts.remove(escrow.address)
    }

    private fun sendReminder(ix: List<InstructionAccount>, scheduledTime: Long, now: Long) {
        val userA = ix.at(0, signer = true, writable = true)
        val pair = PairState(ix.at(1))
        val reminder = ix.at(2, writable = true)
        if (!pair.userA.contentEquals(userA.key)) throw RpcException("Program failed: Unauthorized (not user A)")
        if (pair.status != 1) throw RpcException("Program failed: PairNotAccepted")
        val bump = expectPda(reminder, listOf("reminder".toByteArray(), pair.account.key, Pda.i64(scheduledTime)))
        if (accounts.containsKey(reminder.address)) throw RpcException("Program failed: account ${reminder.address} already in use")
        val data = ByteBuffer.allocate(REMINDER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .put(discriminator("account", "ReminderAccount").toByteArray())
            .put(pair.account.key).putLong(scheduledTime).put(0).putLong(0).put(bump.toByte())
        // Likewise made with 0 lamports, below Solana's rent-exempt minimum for its 58 bytes (8 +
        // 32 + 8 + 1 + 8 + 1).
        accounts[reminder.address] = Account(programId, 0, data.array())
    }

    private fun confirmReminder(ix: List<InstructionAccount>, now: Long) {
        val userB = ix.at(0, signer = true)
        val reminder = ix.at(1, writable = true)
        val pair = PairState(ix.at(2))
        val escrow = ix.at(3, writable = true)
        if (!pair.userB.contentEquals(userB.key)) throw RpcException("Program failed: Unauthorized (not user B)")
        expectPda(escrow, escrowSeeds(pair.userA, pair.userB))
        val state = accounts[reminder.address]?.takeIf { it.owner == programId && it.data.size == REMINDER_SIZE }
            ?: throw RpcException("Program failed: AccountNotInitialized (${reminder.address})")
        if (!state.data.copyOfRange(8, 40).contentEquals(pair.account.key)) throw RpcException("Program failed: ConstraintHasOne (pair)")
        if (state.data[48].toInt() != 0) throw RpcException("Program failed: AlreadyConfirmed")
        state.data[48] = 1
        ByteBuffer.wrap(state.data, 49, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(now)
        move(escrow.address, userB.address, FEE_PER_SIGNATURE, SYSTEM_PROGRAM)
    }

    private fun topUpEscrow(ix: List<InstructionAccount>, amount: Long) {
        val userA = ix.at(0, signer = true, writable = true)
        val pair = PairState(ix.at(1))
        val escrow = ix.at(2, writable = true)
        if (!pair.userA.contentEquals(userA.key)) throw RpcException("Program failed: Unauthorized (not user A)")
        expectPda(escrow, escrowSeeds(pair.userA, pair.userB))
        move(userA.address, escrow.address, amount, programId)
    }
}
