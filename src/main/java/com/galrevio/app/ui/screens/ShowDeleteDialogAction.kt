/*
 * A no-argument callback that opens the delete dialog by writing this contact's id into shared
 * state.
 */
package com.galrevio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.galrevio.app.data.model.Contact

class ShowDeleteDialogAction(
    private val contact: Contact,
    private val showDeleteDialog: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = contact.id
    }
}
