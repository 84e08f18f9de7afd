package com.galrevio.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.fcm.GalreVioMessagingService
import com.galrevio.app.fcm.RelayClient
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import com.galrevio.app.solana.WalletConnectionManager
import com.galrevio.app.ui.navigation.AppNavigation
import com.galrevio.app.ui.navigation.Tab
import com.galrevio.app.ui.theme.GalreVioTheme
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Made while the activity is created, since it registers for activity results before STARTED.
    private val sender = ActivityResultSender(this)
    private val walletManager = WalletConnectionManager()

    // A tab that an intent asks for, taken and cleared by the main screen.
    private val requestedTab = mutableStateOf<Tab?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppRepository.initIfNeeded(this)
        GalreVioMessagingService.createNotificationChannels(this)
        // An embedded wallet signs in-process, so its stored key is loaded again after a restart.
        if (AppRepository.wallet.value.isEmbedded && EmbeddedWalletManager.getPublicKeyBase58() == null) {
            EmbeddedWalletManager.loadExistingKey(this)
        }
        // A recreated activity has handled its intent already.
        if (savedInstanceState == null) handleIntent(intent)
        setContent {
            GalreVioTheme {
                AppNavigation(walletManager, sender, requestedTab)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /** Honours the intents GalreVioMessagingService builds for its notifications. */
    private fun handleIntent(intent: Intent) {
        if (intent.getStringExtra("navigate_to") == "contacts") requestedTab.value = Tab.Contacts
        if (intent.getStringExtra("action") == "confirm_reminder") {
            val fromWallet = intent.getStringExtra("fromWallet") ?: return
            val scheduledTime = intent.getStringExtra("scheduledTime")?.toLongOrNull() ?: (System.currentTimeMillis() / 1000)
            confirmReminder(fromWallet, intent.getStringExtra("reminderId"), scheduledTime)
            requestedTab.value = Tab.Contacts
        }
    }

    /**
     * Signs confirm_reminder with the embedded wallet, or through the external wallet (which can
     * only sign from an activity), then tells the relay and records it on the sender's contact.
     */
    private fun confirmReminder(fromWallet: String, reminderId: String?, scheduledTime: Long) {
        val wallet = AppRepository.wallet.value
        val myWallet = wallet.publicKey ?: return
        lifecycleScope.launch {
            try {
                val rpc = SolanaRpcClient()
                val tx = TransactionBuilder.buildConfirmReminder(
                    WalletConnectionManager.base58Decode(fromWallet),
                    WalletConnectionManager.base58Decode(myWallet),
                    scheduledTime,
                    rpc.getLatestBlockhash(),
                    WalletConnectionManager.base58Decode(GalreVioConfig.PROGRAM_ID)
                )
                val signature = if (wallet.isEmbedded) {
                    EmbeddedWalletManager.signAndSendTransaction(tx)
                } else {
                    walletManager.signAndSendTransaction(sender, tx)
                } ?: return@launch
                RelayClient.confirmReminder(reminderId, fromWallet, myWallet, signature)
                val contact = AppRepository.contacts.value.find { it.walletAddress == fromWallet }
                if (contact != null) {
                    AppRepository.updateContactConfirmation(contact.id, System.currentTimeMillis() / 1000, signature)
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Confirm reminder failed: ${e.message}", e)
            }
        }
    }
}
