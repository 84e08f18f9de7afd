package com.galrevio.app.data.model

import java.util.UUID

/**
 * A person paired (or being paired) with this wallet. Times are Unix seconds and balances are
 * lamports; null fields are not known yet.
 */
data class Contact(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val walletAddress: String,
    val pairStatus: PairStatus = PairStatus.Pending,
    val lastConfirmationTime: Long? = null,
    val lastConfirmationTx: String? = null,
    val escrowBalance: Long? = null,
    val role: ContactRole = ContactRole.Recipient
)
