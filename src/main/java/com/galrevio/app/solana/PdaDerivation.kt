package com.galrevio.app.solana

import java.math.BigInteger
import java.security.MessageDigest

object PdaDerivation {
    // Ed25519 curve parameters
    private val P = BigInteger.valueOf(2).pow(255) - BigInteger.valueOf(19)

    // d = -121665 * modinv(121666, p) mod p
    private val D = BigInteger.valueOf(-121665)
        .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)

    /** Derives the PairAccount PDA for two users. */
    fun findPairPda(
        userA: ByteArray,
        userB: ByteArray,
        programId: ByteArray
    ): Pair<ByteArray, Int> {
        val seeds = listOf("pair".toByteArray(Charsets.UTF_8), userA, userB)
        return findProgramAddress(seeds, programId)
    }

    /** Derives the EscrowAccount PDA for two users. */
    fun findEscrowPda(
        userA: ByteArray,
        userB: ByteArray,
        programId: ByteArray
    ): Pair<ByteArray, Int> {
        val seeds = listOf("escrow".toByteArray(Charsets.UTF_8), userA, userB)
        return findProgramAddress(seeds, programId)
    }

    /** Derives the ReminderAccount PDA. */
    fun findReminderPda(
        pairPda: ByteArray,
        scheduledTime: Long,
        programId: ByteArray
    ): Pair<ByteArray, Int> {
        // Encodes the time as 8 little-endian bytes; for example, 258 becomes 02 01 00 00 00 00 00
        // 00. shr is arithmetic, so a negative time keeps its two's-complement bytes.
        val timeBytes = ByteArray(8)
        var t = scheduledTime
        for (i in 0 until 8) {
            timeBytes[i] = (t and 0xFF).toByte()
            t = t shr 8
        }
        val seeds = listOf("reminder".toByteArray(Charsets.UTF_8), pairPda, timeBytes)
        return findProgramAddress(seeds, programId)
    }

    fun findProgramAddress(
        seeds: List<ByteArray>,
        programId: ByteArray
    ): Pair<ByteArray, Int> {
        // Tries bumps from 255 down and returns the first hash that is off the curve.
        // bump.toByte() maps 255 to the byte 0xFF.
        for (bump in 255 downTo 0) {
            val addr = createProgramAddress(seeds + listOf(byteArrayOf(bump.toByte())), programId)
            if (!isOnCurve(addr)) return Pair(addr, bump)
        }
        // Also not caught here: any seed longer than 32 bytes makes require throw
        // IllegalArgumentException to the caller.
        throw Exception("Could not find PDA")
    }

    private fun createProgramAddress(
        seeds: List<ByteArray>,
        programId: ByteArray
    ): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        for (seed in seeds) {
            require(seed.size <= 32) { "Seed too long" }
            md.update(seed)
        }
        md.update(programId)
        // The hash input order is the seeds, the program id, then this marker. Changing the order
        // or the text gives different addresses.
        md.update("ProgramDerivedAddress".toByteArray(Charsets.UTF_8))
        return md.digest()
    }

    /**
     * Returns true if [point] is a valid Ed25519 compressed Edwards Y-coordinate,
     * meaning it corresponds to a real point on the curve.
     * Solana PDAs must NOT be on the curve; this returns true when the point IS on it.
     */
    private fun isOnCurve(point: ByteArray): Boolean {
        if (point.size != 32) return false
        // modInverse throws on a zero denominator; the catch turns that into false.
        return try {
            // point is little-endian; convert to BigInteger (big-endian, sign bit = MSB of byte[31])
            val yBytes = point.reversedArray()
            // After reversing, the top bit of the first byte is the x sign bit from byte 31.
            val signBit = (yBytes[0].toInt() shr 7) and 1
            yBytes[0] = (yBytes[0].toInt() and 0x7F).toByte() // clear sign bit
            val y = BigInteger(1, yBytes)
            if (y >= P) return false  // non-canonical encoding; treat as not on curve

            // x² = (y²-1) * (d·y²+1)^(-1)  mod p
            val y2 = y.multiply(y).mod(P)
            val num = y2.subtract(BigInteger.ONE).mod(P)
            val den = D.multiply(y2).add(BigInteger.ONE).mod(P)
            val x2 = num.multiply(den.modInverse(P)).mod(P)

            // x² = 0 means x = 0, which only the encoding with sign bit 0 represents.
            if (x2 == BigInteger.ZERO) return signBit == 0

            // Euler's criterion: x2 is a QR iff x2^((p-1)/2) ≡ 1 mod p
            val exp = P.subtract(BigInteger.ONE).divide(BigInteger.valueOf(2))
            x2.modPow(exp, P) == BigInteger.ONE
        } catch (_: Exception) {
            false
        }
    }
}
