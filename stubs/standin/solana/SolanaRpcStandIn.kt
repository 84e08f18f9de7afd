// Stand-in for the Solana devnet RPC node and the escrow program deployed on it, which cannot be
// reached here. A JSON-RPC 2.0 server on loopback that keeps its own accounts and answers the six
// calls SolanaRpcClient makes. sendTransaction decodes the legacy transaction, verifies every
// required Ed25519 signature and the blockhash, charges the fee payer and runs each instruction
// through EscrowProgram; any refusal leaves every account as it was.
package standin.solana

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.json.JSONArray
import org.json.JSONObject

class SolanaRpcStandIn(programId: String) {
    private val accounts = mutableMapOf<String, Account>()
    private val blockhashes = mutableSetOf<String>()
    private val program = EscrowProgram(programId, accounts)
    private val random = SecureRandom()
    private var slot = 1L
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): SolanaRpcStandIn {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Forgets every account and blockhash, as a fresh chain. */
    @Synchronized
    fun reset() {
        accounts.clear()
        blockhashes.clear()
    }

    @Synchronized
    fun balance(address: String): Long = accounts[address]?.lamports ?: 0

    /** The data of an account, or null when it does not exist. */
    @Synchronized
    fun accountData(address: String): ByteArray? = accounts[address]?.data?.copyOf()

    private fun answer(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val reply = JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"))
        try {
            reply.put("result", call(request.getString("method"), request.optJSONArray("params") ?: JSONArray()))
        } catch (e: RpcException) {
            // Every refusal gets code -32002 here, even an unknown method, where a JSON-RPC 2.0
            // server answers -32601.
            reply.put("error", JSONObject().put("code", -32002).put("message", e.message))
        }
        val body = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    @Synchronized
    private fun call(method: String, params: JSONArray): Any {
        slot++
        val context = JSONObject().put("slot", slot)
        return when (method) {
            "getBalance" -> JSONObject().put("context", context).put("value", balance(params.getString(0)))
            "getLatestBlockhash" -> {
                // Each call makes a fresh random blockhash that stays usable until reset, unlike a
                // real node, where it expires; lastValidBlockHeight is reported but never
                // enforced.
                val blockhash = Base58.encode(ByteArray(32).also { random.nextBytes(it) })
                blockhashes += blockhash
                JSONObject().put("context", context)
                    .put("value", JSONObject().put("blockhash", blockhash).put("lastValidBlockHeight", slot + 150))
            }
            "requestAirdrop" -> {
                val address = params.getString(0)
                Base58.decodeKey(address)
                // Any amount is credited at once, with no devnet airdrop limit, and the returned
                // signature is random bytes naming no transaction.
                accounts.getOrPut(address) { Account(SYSTEM_PROGRAM, 0) }.lamports += params.getLong(1)
                Base58.encode(ByteArray(64).also { random.nextBytes(it) })
            }
            "sendTransaction" -> sendTransaction(Base64.getDecoder().decode(params.getString(0)))
            "getAccountInfo" -> JSONObject().put("context", context)
                .put("value", accounts[params.getString(0)]?.let { accountJson(it) } ?: JSONObject.NULL)
            "getProgramAccounts" -> programAccounts(params.getString(0), params.optJSONObject(1)?.optJSONArray("filters") ?: JSONArray())
            else -> throw RpcException("Method not found: $method")
        }
    }

    private fun accountJson(account: Account) = JSONObject()
        .put("data", JSONArray().put(Base64.getEncoder().encodeToString(account.data)).put("base64"))
        .put("lamports", account.lamports)
        .put("owner", account.owner)
        .put("executable", false)

    private fun programAccounts(programId: String, filters: JSONArray): JSONArray {
        val result = JSONArray()
        for ((address, account) in accounts) {
            if (account.owner != programId) continue
            val matches = (0 until filters.length()).all { i ->
                val filter = filters.getJSONObject(i)
                when {
                    filter.has("dataSize") -> account.data.size == filter.getInt("dataSize")
                    filter.has("memcmp") -> {
                        val memcmp = filter.getJSONObject("memcmp")
                        val offset = memcmp.getInt("offset")
                        val bytes = Base58.decode(memcmp.getString("bytes"))
                        offset + bytes.size <= account.data.size &&
                            account.data.copyOfRange(offset, offset + bytes.size).contentEquals(bytes)
                    }
                    else -> throw RpcException("Invalid filter: $filter")
                }
            }
            if (matches) result.put(JSONObject().put("pubkey", address).put("account", accountJson(account)))
        }
        return result
    }

    private fun ByteBuffer.compactU16(): Int {
        var value = 0
        for (shift in 0..14 step 7) {
            val b = get().toInt() and 0xFF
            value = value or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) break
        }
        return value
    }

    private fun ByteBuffer.bytes(n: Int) = ByteArray(n).also { get(it) }

    private fun sendTransaction(tx: ByteArray): String {
        val buffer = ByteBuffer.wrap(tx)
        val signatures: List<ByteArray>
        val message: ByteArray
        val keys: List<ByteArray>
        val instructions = mutableListOf<Triple<Int, List<Int>, ByteArray>>()
        val required: Int
        val readonlySigned: Int
        val readonlyUnsigned: Int
        try {
            signatures = List(buffer.compactU16()) { buffer.bytes(64) }
            message = tx.copyOfRange(buffer.position(), tx.size)
            // Only legacy messages are parsed; a versioned transaction, which a real node accepts,
            // has its prefix byte read as the signer count and is refused.
            required = buffer.get().toInt() and 0xFF
            readonlySigned = buffer.get().toInt() and 0xFF
            readonlyUnsigned = buffer.get().toInt() and 0xFF
            keys = List(buffer.compactU16()) { buffer.bytes(32) }
            val blockhash = Base58.encode(buffer.bytes(32))
            if (blockhash !in blockhashes) throw RpcException("Transaction simulation failed: Blockhash not found")
            repeat(buffer.compactU16()) {
                val programIndex = buffer.get().toInt() and 0xFF
                val indices = List(buffer.compactU16()) { buffer.get().toInt() and 0xFF }
                instructions += Triple(programIndex, indices, buffer.bytes(buffer.compactU16()))
            }
        } catch (e: RuntimeException) {
            if (e is RpcException) throw e
            throw RpcException("failed to deserialize transaction: ${e.message}")
        }
        if (required == 0 || signatures.size != required || keys.size < required) {
            throw RpcException("Transaction signature verification failure")
        }
        for (i in 0 until required) {
            if (!Ed25519.verify(signatures[i], 0, keys[i], 0, message, 0, message.size)) {
                throw RpcException("Transaction signature verification failure")
            }
        }
        val addresses = keys.map { Base58.encode(it) }
        val snapshot = accounts.mapValues { it.value.copy() }
        try {
            val fee = EscrowProgram.FEE_PER_SIGNATURE * required
            val payer = accounts[addresses[0]]
            if (payer == null || payer.lamports < fee) {
                throw RpcException("Transaction simulation failed: Attempt to debit an account but found no record of a prior credit.")
            }
            payer.lamports -= fee
            for ((programIndex, indices, data) in instructions) {
                val programAddress = addresses.getOrNull(programIndex) ?: throw RpcException("Invalid program index")
                // Only the escrow program can be invoked, so an instruction for the System
                // Program, which a real chain runs, is refused here.
                if (programAddress != program.programId) throw RpcException("Transaction simulation failed: program $programAddress not found")
                val ixAccounts = indices.map { i ->
                    val key = keys.getOrNull(i) ?: throw RpcException("Invalid account index")
                    val writable = if (i < required) i < required - readonlySigned else i < keys.size - readonlyUnsigned
                    InstructionAccount(addresses[i], key, i < required, writable)
                }
                program.execute(ixAccounts, data, System.currentTimeMillis() / 1000)
            }
        } catch (e: RpcException) {
            accounts.clear()
            accounts.putAll(snapshot)
            throw RpcException(if (e.message!!.startsWith("Transaction")) e.message!! else "Transaction simulation failed: ${e.message}")
        }
        // Sent transactions are not remembered, so resending the same one runs it again, where a
        // real node rejects a repeated signature.
        return Base58.encode(signatures[0])
    }
}
