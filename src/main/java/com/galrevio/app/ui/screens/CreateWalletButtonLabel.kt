/*
 * Shows the create-wallet button's content in a Row. While isCreating is true, a spinner and
 * spacer come before the text and the text changes to an in-progress label. CreateWalletAction
 * clears that flag when its work ends.
 */
package com.galrevio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.CreateWalletButtonLabel(isCreating: MutableState<Boolean>) {
    if (isCreating.value) {
       CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
       Spacer(modifier = Modifier.width(8.dp))
   }
   // The 4 dp vertical padding on the text, the same as in ConnectButtonLabel, applies in both
   // states.
   Text(
       if (isCreating.value) "Creating..." else "Create New Wallet",
       modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp)
   )
}
