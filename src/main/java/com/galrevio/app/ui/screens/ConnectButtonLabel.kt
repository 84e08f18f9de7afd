/*
 * Renders the connect button's content in a Row. While isConnecting is true, a 20 dp spinner and
 * an 8 dp gap appear before the text, and the text swaps between an in-progress label and an idle
 * label.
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
internal fun RowScope.ConnectButtonLabel(isConnecting: MutableState<Boolean>) {
     if (isConnecting.value) {
        // The spinner uses the primary colour, not the onPrimary used by the airdrop and
        // create-wallet labels.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(
        if (isConnecting.value) "Connecting..." else "Connect Existing Wallet",
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp)
    )
}
