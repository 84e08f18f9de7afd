package com.galrevio.app.data.model

/**
 * Declaration order matches the status byte of the on-chain pair account: 0, 1, 2.
 */
enum class PairStatus {
    Pending,
    Accepted,
    Rejected
}
