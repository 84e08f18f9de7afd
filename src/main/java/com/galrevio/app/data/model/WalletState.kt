/*
 * Describes a wallet connection; the defaults mean not connected, with key and balance unset.
 */
package com.galrevio.app.data.model

data class WalletState(
    val connected: Boolean = false,
    val publicKey: String? = null,
    val balance: Double? = null,
    val isEmbedded: Boolean = false
)
