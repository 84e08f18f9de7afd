// Part of the stand-in for the Solana devnet RPC node and the escrow program on it (see
// SolanaRpcStandIn): the accounts it keeps, base58, and program address derivation.
package standin.solana

import java.math.BigInteger
import java.security.MessageDigest
import org.bouncycastle.math.ec.rfc8032.Ed25519

const val SYSTEM_PROGRAM = "11111111111111111111111111111111"

class Account(var owner: String, var lamports: Long, var data: ByteArray = ByteArray(0)) {
    fun copy() = Account(owner, lamports, data.copyOf())
}

/** Thrown for a refused request; its message goes back as the JSON-RPC error. */
class RpcException(message: String) : Exception(message)

object Base58 {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun encode(bytes: ByteArray): String {
        var value = BigInteger(1, bytes)
        val out = StringBuilder()
        val base = BigInteger.valueOf(58)
        while (value.signum() > 0) {
            val (q, r) = value.divideAndRemainder(base)
            out.append(ALPHABET[r.toInt()])
            value = q
        }
        bytes.takeWhile { it == 0.toByte() }.forEach { out.append('1') }
        return out.reverse().toString()
    }

    fun decode(text: String): ByteArray {
        var value = BigInteger.ZERO
        for (c in text) {
            val digit = ALPHABET.indexOf(c)
            if (digit < 0) throw RpcException("Invalid base58 string: $text")
            value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit.toLong()))
        }
        val body = value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return ByteArray(text.takeWhile { it == '1' }.length) + body
    }

    /** A 32-byte public key, as an account address must be. */
    fun decodeKey(text: String): ByteArray {
        val bytes = decode(text)
        if (bytes.size != 32) throw RpcException("Invalid param: WrongSize ($text)")
        return bytes
    }
}

object Pda {
    /** The program address for [seeds]: the first bump from 255 down whose hash is off the curve. */
    fun find(seeds: List<ByteArray>, programId: ByteArray): Pair<ByteArray, Int> {
        for (bump in 255 downTo 0) {
            val sha = MessageDigest.getInstance("SHA-256")
            seeds.forEach { sha.update(it) }
            sha.update(byteArrayOf(bump.toByte()))
            sha.update(programId)
            sha.update("ProgramDerivedAddress".toByteArray())
            val address = sha.digest()
            if (!Ed25519.validatePublicKeyPartial(address, 0)) return address to bump
        }
        throw RpcException("Unable to find a viable program address bump seed")
    }

    fun i64(value: Long) = ByteArray(8) { (value shr (8 * it)).toByte() }
}
