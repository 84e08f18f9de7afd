package com.galrevio.app.data.model

/**
 * Caregiver: the contact sends reminders to this wallet (the contact is user A of the pair).
 * Recipient: this wallet sends reminders to the contact (the contact is user B).
 */
enum class ContactRole {
    Caregiver,
    Recipient
}
