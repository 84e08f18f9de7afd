/*
 * A no-argument callback that opens the top-up dialog by writing this contact's id into shared
 * state.
 */
package com.galrevio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.galrevio.app.data.model.Contact

class ShowTopUpDialogAction(
    private val contact: Contact,
    private val showTopUpDialog: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        showTopUpDialog.value = contact.id
    }
}
