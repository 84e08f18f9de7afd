/*
 * Draws the airdrop button's content inside a Row. While isAirdropping is true, a 20 dp spinner
 * and an 8 dp gap come before the text, and the text switches to an in-progress wording. Otherwise
 * only the idle label shows.
 */
package com.galrevio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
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
internal fun RowScope.AirdropButtonLabel(isAirdropping: MutableState<Boolean>) {
     if (isAirdropping.value) {
        // Tinted onPrimary, like CreateWalletButtonLabel's spinner. ConnectButtonLabel uses
        // primary instead.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(if (isAirdropping.value) "Requesting..." else "Request Devnet Airdrop")
}
