/*
 * Lists the two states a reminder can be in: Sent or Confirmed.
 */
package com.galrevio.app.data.model

enum class ReminderStatus {
    Sent,
    Confirmed
}
