/*
 * Models a contact's reminder at an hour and minute, plus when and by which transaction it was
 * last confirmed.
 */
package com.galrevio.app.data.model

import java.util.UUID

/**
 * Defaults give a random UUID id, enabled, status Sent and no confirmation.
 */
data class Reminder(
    val id: String = UUID.randomUUID().toString(),
    val contactId: String,
    val scheduledTimeHour: Int,
    val scheduledTimeMinute: Int,
    val enabled: Boolean = true,
    val status: ReminderStatus = ReminderStatus.Sent,
    val lastConfirmedAt: Long? = null,
    val lastConfirmationTx: String? = null
)
