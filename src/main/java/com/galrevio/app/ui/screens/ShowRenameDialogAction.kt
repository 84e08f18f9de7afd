/*
 * A no-argument callback that opens the rename dialog by writing this contact's id into shared
 * state.
 */
package com.galrevio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.galrevio.app.data.model.Contact

class ShowRenameDialogAction(
    private val contact: Contact,
    private val showRenameDialog: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        showRenameDialog.value = contact.id
    }
}
