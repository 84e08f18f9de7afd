package com.galrevio.app.solana

/**
 * All amounts are lamports; 1 SOL = 1_000_000_000 lamports.
 */
object GalreVioConfig {
    const val PROGRAM_ID = "shbtW8RoD2Gv7yHCF8ZppQcSpCcZUwTM2pmvP4bdCQX"
    /** The system property galrevio.rpc.url points the app at another RPC node. */
    val RPC_URL: String get() = System.getProperty("galrevio.rpc.url") ?: "https://api.devnet.solana.com"
    const val CLUSTER = "devnet"

    /** 0.01 SOL in lamports */
    const val ESCROW_AMOUNT_LAMPORTS = 10_000_000L

    /** Minimum wallet balance to keep signing (0.03 SOL) */
    const val LOW_WALLET_THRESHOLD_LAMPORTS = 30_000_000L

    /** Top-up when wallet is low (0.01 SOL) */
    const val DEFAULT_AUTO_TOPUP_LAMPORTS = 10_000_000L

    /** Minimum escrow balance to keep working (0.002 SOL) */
    const val LOW_ESCROW_THRESHOLD_LAMPORTS = 2_000_000L

    /** Solscan base URL */
    const val SOLSCAN_BASE_URL = "https://solscan.io/tx/"

    /**
     * Appends the signature, then ?cluster=devnet, so the explorer opens the devnet transaction.
     */
    fun solscanUrl(txSignature: String): String =
        "$SOLSCAN_BASE_URL$txSignature?cluster=$CLUSTER"
}
