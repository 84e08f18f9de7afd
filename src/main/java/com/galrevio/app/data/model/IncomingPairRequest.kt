package com.galrevio.app.data.model

import java.util.UUID

/**
 * A pair request another wallet sent to this one, waiting to be accepted or rejected.
 */
data class IncomingPairRequest(
    val id: String = UUID.randomUUID().toString(),
    val fromWalletAddress: String,
    val fromName: String? = null
)
