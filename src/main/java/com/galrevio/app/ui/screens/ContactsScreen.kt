/*
 * Shows and drives the Contacts tab. Its state comes from AppRepository flows collected as Compose
 * state, so each repository change recomposes the list and the dialogs. Each dialog is opened by
 * storing a contact id (or a flag, for adding), and it looks that contact up in the current list,
 * so it closes by itself when the contact disappears. On-chain work runs in the screen's coroutine
 * scope with one shared RPC client and the decoded program id. topUpEscrow is the one transaction
 * built in this file, and it writes the new balance back to the repository.
 */
package com.galrevio.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrevio.app.data.model.Contact
import com.galrevio.app.data.model.ContactRole
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.model.WalletState
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.EmbeddedWalletManager
import com.galrevio.app.solana.EscrowBalanceRefresher
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.solana.PdaDerivation
import com.galrevio.app.solana.ReminderScheduler
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.TransactionBuilder
import com.galrevio.app.solana.WalletConnectionManager
import com.galrevio.app.ui.components.ContactCard
import com.galrevio.app.ui.theme.MediumText
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import kotlin.math.roundToLong
import kotlinx.coroutines.launch

/**
 * The Contacts tab: incoming pair requests, the contacts as cards with their actions, and adding a
 * contact. Opening it with a connected wallet refreshes escrows from chain.
 */
@Composable
fun ContactsScreen(
    walletManager: WalletConnectionManager,
    sender: ActivityResultSender,
    modifier: Modifier = Modifier,
    onSetReminders: (String) -> Unit,
) {
    val context = LocalContext.current
    val wallet = AppRepository.wallet.collectAsState()
    val contacts = AppRepository.contacts.collectAsState()
    val incoming = AppRepository.incomingRequests.collectAsState()
    val scope = rememberCoroutineScope()
    // The client and the decoded program id are remembered, so they are made once each time the
    // screen enters composition rather than on every recomposition.
    val rpc = remember { SolanaRpcClient() }
    val programId = remember { WalletConnectionManager.base58Decode(GalreVioConfig.PROGRAM_ID) }
    val showAddDialog = remember { mutableStateOf(false) }
    // These three dialogs hold a contact id rather than a flag, and null means closed.
    val showRenameDialog = remember { mutableStateOf<String?>(null) }
    val showDeleteDialog = remember { mutableStateOf<String?>(null) }
    val showTopUpDialog = remember { mutableStateOf<String?>(null) }

    // Keyed on the public key, so it runs when the tab opens and again when a different wallet
    // connects. With no wallet it does nothing.
    LaunchedEffect(wallet.value.publicKey) {
        val myWallet = wallet.value.publicKey ?: return@LaunchedEffect
        EscrowBalanceRefresher.refreshAll(rpc, programId, myWallet)
    }

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Contacts", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            FloatingActionButton(
                onClick = { showAddDialog.value = true },
                modifier = Modifier.size(40.dp),
                shape = RoundedCornerShape(12.dp),
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) { Icon(Icons.Default.Add, "Add Contact", modifier = Modifier.size(18.dp)) }
        }
        Spacer(Modifier.height(16.dp))

        // The empty message shows only when there are neither contacts nor pending requests;
        // either one switches to the list.
        if (contacts.value.isEmpty() && incoming.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No contacts yet.\nTap + to add one.", color = MediumText, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Pending requests come first, above the contacts, keyed by their ids so rows keep
                // their state as the lists change.
                items(incoming.value, key = { it.id }) { request ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text("Pair request", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                            Text(request.fromName ?: request.fromWalletAddress, style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.height(8.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Accept and reject get the same signing inputs as the other
                                // on-chain actions: the RPC client, the program id, the wallet
                                // manager, the activity result sender and the wallet state.
                                Button(onClick = AcceptPairRequestAction(request, rpc, programId, walletManager, sender, wallet, scope, context)) { Text("Accept") }
                                OutlinedButton(onClick = RejectPairRequestAction(request, rpc, programId, walletManager, sender, wallet, scope, context)) { Text("Reject") }
                            }
                        }
                    }
                }
                // Top-up is offered only for a Recipient, where this wallet is user A of the pair,
                // and only once the pair is accepted. This matches the userA/userB order used by
                // topUpEscrow. An unknown balance becomes Long.MAX_VALUE, so a contact whose
                // escrow has not been read is never flagged as low.
                items(contacts.value, key = { it.id }) { contact ->
                    ContactCard(
                        contact = contact,
                        onPairRequest = PairRequestLauncher(scope, contact, rpc, programId, context, walletManager, sender, wallet),
                        onSetReminders = SetRemindersAction(onSetReminders, contact),
                        onDelete = ShowDeleteDialogAction(contact, showDeleteDialog),
                        onTopUp = ShowTopUpDialogAction(contact, showTopUpDialog),
                        onRename = ShowRenameDialogAction(contact, showRenameDialog),
                        showTopUpButton = contact.role == ContactRole.Recipient && contact.pairStatus == PairStatus.Accepted,
                        escrowLow = (contact.escrowBalance ?: Long.MAX_VALUE) < GalreVioConfig.LOW_ESCROW_THRESHOLD_LAMPORTS,
                    )
                }
            }
        }
    }

    // The name and address states are remembered inside this if block, so they start empty each
    // time the dialog opens.
    if (showAddDialog.value) {
        val name = remember { mutableStateOf("") }
        val address = remember { mutableStateOf("") }
        // Add trims the address and stores the contact locally before anything is sent. It then
        // closes the dialog and launches the pair request in the screen's scope, so that job is
        // cancelled if the screen leaves composition.
        AlertDialog(
            onDismissRequest = { showAddDialog.value = false },
            title = { Text("Add contact") },
            text = { Column { ContactFields(name, address) } },
            confirmButton = {
                TextButton(
                    onClick = {
                        val walletAddress = address.value.trim()
                        val contact = AppRepository.addContact(name.value.trim(), walletAddress)
                        showAddDialog.value = false
                        scope.launch { PairRequestJob(walletAddress, rpc, programId, contact, context, walletManager, sender, wallet).run() }
                    },
                    enabled = name.value.isNotBlank() && address.value.isNotBlank(),
                ) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { showAddDialog.value = false }) { Text("Cancel") } },
        )
    }

    // Because the contact is looked up by id on each recomposition, the dialog vanishes if the
    // contact is deleted meanwhile. newName is seeded from the contact's name when the dialog
    // opens.
    contacts.value.firstOrNull { it.id == showRenameDialog.value }?.let { contact ->
        val newName = remember { mutableStateOf(contact.name) }
        // Save is enabled only for a non-blank name, and the name is trimmed before it is stored,
        // so a stored name is never empty.
        AlertDialog(
            onDismissRequest = { showRenameDialog.value = null },
            title = { Text("Rename contact") },
            text = { OutlinedTextField(newName.value, { newName.value = it }, label = { Text("Name") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    AppRepository.renameContact(contact.id, newName.value.trim())
                    showRenameDialog.value = null
                }, enabled = newName.value.isNotBlank()) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showRenameDialog.value = null }) { Text("Cancel") } },
        )
    }

    // Delete removes the contact from the repository, then calls
    // ReminderScheduler.cancelAllForContact with the same contact id before the dialog closes.
    contacts.value.firstOrNull { it.id == showDeleteDialog.value }?.let { contact ->
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = null },
            title = { Text("Delete ${contact.name}?") },
            text = { Text("Their reminders are deleted too.") },
            confirmButton = {
                TextButton(onClick = {
                    AppRepository.deleteContact(contact.id)
                    ReminderScheduler.cancelAllForContact(context, contact.id)
                    showDeleteDialog.value = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = null }) { Text("Cancel") } },
        )
    }

    // The amount text resets to "0.01" SOL each time the dialog opens.
    contacts.value.firstOrNull { it.id == showTopUpDialog.value }?.let { contact ->
        val amount = remember { mutableStateOf("0.01") }
        // SOL becomes lamports by multiplying by 10^9 and rounding, so "0.01" gives 10,000,000
        // lamports. Text that does not parse counts as 0.0, and Top up stays disabled unless the
        // parsed value is above zero; "NaN" parses but fails that test too. The dialog closes
        // before the transaction is built.
        AlertDialog(
            onDismissRequest = { showTopUpDialog.value = null },
            title = { Text("Fund ${contact.name}'s escrow") },
            text = { OutlinedTextField(amount.value, { amount.value = it }, label = { Text("Amount (SOL)") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    val lamports = ((amount.value.toDoubleOrNull() ?: 0.0) * 1_000_000_000).roundToLong()
                    showTopUpDialog.value = null
                    scope.launch { topUpEscrow(context, rpc, programId, walletManager, sender, wallet, contact, lamports) }
                }, enabled = (amount.value.toDoubleOrNull() ?: 0.0) > 0) { Text("Top up") }
            },
            dismissButton = { TextButton(onClick = { showTopUpDialog.value = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Sends top_up_escrow for the pair with [contact], signed as PairRequestJob signs, then reads the
 * escrow balance again.
 */
private suspend fun topUpEscrow(
    context: Context,
    rpc: SolanaRpcClient,
    programId: ByteArray,
    walletManager: WalletConnectionManager,
    sender: ActivityResultSender,
    walletState: State<WalletState>,
    contact: Contact,
    lamports: Long,
) {
    // With no connected wallet, nothing is sent and no message is shown.
    val myWallet = walletState.value.publicKey ?: return
    try {
        // This wallet is user A and the contact is user B, the same order used to derive the
        // escrow address below. The balance read afterwards is therefore that of the escrow just
        // funded.
        val userA = WalletConnectionManager.base58Decode(myWallet)
        val userB = WalletConnectionManager.base58Decode(contact.walletAddress)
        // A fresh blockhash is fetched for each top-up.
        val txBytes = TransactionBuilder.buildTopUpEscrow(userA, userB, lamports, rpc.getLatestBlockhash(), programId)
        // The embedded wallet signs in-process; otherwise the external wallet signs through the
        // activity result sender.
        val sig = if (walletState.value.isEmbedded) {
            EmbeddedWalletManager.signAndSendTransaction(txBytes)
        } else {
            walletManager.signAndSendTransaction(sender, txBytes)
        }
        // A null signature counts as failure, and the stored balance is left as it was.
        if (sig == null) {
            Toast.makeText(context, "Top-up failed", Toast.LENGTH_LONG).show()
            return
        }
        // The escrow address is derived from the pair and the bump is ignored. Its balance is then
        // read from chain, not computed from the amount sent.
        val (escrowPda, _) = PdaDerivation.findEscrowPda(userA, userB, programId)
        AppRepository.updateContactEscrow(contact.id, rpc.getBalance(WalletConnectionManager.base58Encode(escrowPda)))
    } catch (e: Exception) {
        // Any exception from any step ends in a toast showing at most the first 100 characters of
        // its message.
        Toast.makeText(context, "Error: ${e.message?.take(100)}", Toast.LENGTH_LONG).show()
    }
}
