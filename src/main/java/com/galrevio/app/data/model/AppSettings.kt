package com.galrevio.app.data.model

import com.galrevio.app.solana.GalreVioConfig

/**
 * Auto top-up refills a contact's escrow from the wallet when a reminder finds it low.
 */
data class AppSettings(
    val autoTopUpEnabled: Boolean = true,
    val autoTopUpLamports: Long = GalreVioConfig.DEFAULT_AUTO_TOPUP_LAMPORTS
)
