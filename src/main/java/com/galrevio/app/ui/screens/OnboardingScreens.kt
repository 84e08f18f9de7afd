/*
 * Holds the splash, welcome, first-contact and done steps that AppNavigation routes between, plus
 * the layout pieces they share. Each step reports through a callback and never changes the route
 * itself, so the step order lives in AppNavigation. The first-contact step stores the contact in
 * AppRepository at once and hands the on-chain pair request to sendContactPairRequest in a
 * coroutine, with a sending flag guarding its button. ContactFields is shared with the add dialog
 * of the Contacts tab.
 */
package com.galrevio.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrevio.app.R
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.WalletConnectionManager
import com.galrevio.app.ui.theme.MediumText
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Centred column on the background colour, shared by the full-screen steps. */
@Composable
internal fun OnboardingColumn(content: @Composable () -> Unit) {
    // Fills the screen and centres the content on both axes, with 32 dp side margins.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) { content() }
    }
}

/**
 * Emits the logo and app name into whatever column calls it, so they follow that column's
 * alignment.
 */
@Composable
private fun LogoAndName() {
    Image(painterResource(R.drawable.galrevio_logo), contentDescription = "GalreVio logo", modifier = Modifier.size(96.dp))
    Spacer(Modifier.height(16.dp))
    Text("GalreVio", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
}

/** Shows the logo and name for a moment, then hands over to [onFinished]. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Keyed on Unit, the timer runs once each time the splash enters composition. If the splash
    // leaves composition within the second, the delay is cancelled and onFinished is never called.
    LaunchedEffect(Unit) {
        delay(1000)
        onFinished()
    }
    OnboardingColumn { LogoAndName() }
}

/**
 * First onboarding step; onBegin moves to the wallet step.
 */
@Composable
fun WelcomeScreen(onBegin: () -> Unit) {
    OnboardingColumn {
        LogoAndName()
        Spacer(Modifier.height(8.dp))
        Text("Daily care reminders, confirmed on-chain.", color = MediumText, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(32.dp))
        Button(onClick = onBegin, modifier = Modifier.fillMaxWidth()) { Text("Get Started") }
    }
}

@Composable
fun OnboardingAddContactScreen(
    walletManager: WalletConnectionManager,
    sender: ActivityResultSender,
    onContactAdded: (String) -> Unit,
) {
    val wallet = AppRepository.wallet.collectAsState()
    val name = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    // isSending is set before the coroutine starts, so a second tap cannot add the contact twice.
    // This screen never sets it back to false; the flag is handed to sendContactPairRequest
    // together with the address and onContactAdded.
    val isSending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    OnboardingColumn {
        Text("Add your first contact", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("A pair request with its escrow is sent on-chain.", color = MediumText, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        ContactFields(name, address)
        Spacer(Modifier.height(24.dp))
        // The name and address are trimmed, and the contact is added to the repository before the
        // request is sent. A new RPC client and a decoded program id are made on each tap.
        Button(
            onClick = {
                isSending.value = true
                val contact = AppRepository.addContact(name.value.trim(), address.value.trim())
                scope.launch {
                    sendContactPairRequest(
                        SolanaRpcClient(), WalletConnectionManager.base58Decode(GalreVioConfig.PROGRAM_ID),
                        walletManager, sender, contact, onContactAdded, wallet, address, isSending, context,
                    )
                }
            },
            enabled = !isSending.value && name.value.isNotBlank() && address.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (isSending.value) "Sending..." else "Add Contact") }
    }
}

/** The name and wallet address fields of a new contact. */
@Composable
internal fun ContactFields(name: MutableState<String>, address: MutableState<String>) {
    // The caller owns both states, so the same fields serve onboarding and the Contacts tab.
    // Neither field checks the address format.
    OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(address.value, { address.value = it }, label = { Text("Wallet address") }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

/**
 * Last onboarding step; onFinish lets AppNavigation mark onboarding complete and open Main.
 */
@Composable
fun OnboardingDoneScreen(onFinish: () -> Unit) {
    OnboardingColumn {
        Text("You're all set!", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Set daily reminders from the Contacts tab.", color = MediumText, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(32.dp))
        Button(onClick = onFinish, modifier = Modifier.fillMaxWidth()) { Text("Finish") }
    }
}
