/*
 * Turns a contact into a no-argument callback that passes the contact's id to onSetReminders.
 */
package com.galrevio.app.ui.screens

import com.galrevio.app.data.model.Contact

class SetRemindersAction(
    private val onSetReminders: (String) -> Unit,
    private val contact: Contact
) : () -> Unit {
    override fun invoke() {
        onSetReminders(contact.id)
    }
}
