/*
 * Keeps the app's shared state for contacts, reminders, wallet, incoming pair requests, onboarding
 * and auto top-up settings as read-only StateFlows, and mirrors part of it into a private
 * SharedPreferences file. init reads the stored values once. Each persisting mutator then changes
 * its flow first and writes the matching keys with the asynchronous apply. Contacts are rewritten
 * as one JSON array on every change, while reminders, wallet balance and incoming requests stay
 * only in memory. Any method that touches prefs throws until init or initIfNeeded has run.
 */
package com.galrevio.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.galrevio.app.data.model.AppSettings
import com.galrevio.app.data.model.Contact
import com.galrevio.app.data.model.ContactRole
import com.galrevio.app.data.model.IncomingPairRequest
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.model.Reminder
import com.galrevio.app.data.model.WalletState
import com.galrevio.app.solana.GalreVioConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * A process-wide singleton, so every collector of these flows sees the same lists.
 */
object AppRepository {
    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()

    private val _reminders = MutableStateFlow<List<Reminder>>(emptyList())
    val reminders: StateFlow<List<Reminder>> = _reminders.asStateFlow()

    private val _wallet = MutableStateFlow(WalletState())
    val wallet: StateFlow<WalletState> = _wallet.asStateFlow()

    private val _incomingRequests = MutableStateFlow<List<IncomingPairRequest>>(emptyList())
    val incomingRequests: StateFlow<List<IncomingPairRequest>> = _incomingRequests.asStateFlow()

    private val _onboardingComplete = MutableStateFlow(false)
    val onboardingComplete: StateFlow<Boolean> = _onboardingComplete.asStateFlow()

    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Calling this again re-reads prefs and overwrites the settings, plus contacts and wallet when
     * their keys exist; reminders and requests are left untouched.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("galrevio", Context.MODE_PRIVATE)
        loadPersistedState()
    }

    /**
     * Lets several entry points call this, with only the first one loading state.
     */
    fun initIfNeeded(context: Context) {
        if (!::prefs.isInitialized) {
            init(context)
        }
    }

    private fun loadPersistedState() {
        _onboardingComplete.value = prefs.getBoolean("onboarding_complete", false)
        val pubkey = prefs.getString("wallet_pubkey", null)
        val embedded = prefs.getBoolean("wallet_embedded", false)
        // With no stored key the wallet keeps its default state, and balance is never restored
        // from storage.
        if (pubkey != null) {
            _wallet.value = WalletState(connected = true, publicKey = pubkey, isEmbedded = embedded)
        }
        // Auto top-up defaults to enabled, and the amount falls back to the config constant when
        // it was never set.
        val autoTopUp = prefs.getBoolean("auto_topup_enabled", true)
        val amount = prefs.getLong("auto_topup_amount", GalreVioConfig.DEFAULT_AUTO_TOPUP_LAMPORTS)
        _settings.value = AppSettings(autoTopUpEnabled = autoTopUp, autoTopUpLamports = amount)

        val contactsJson = prefs.getString("contacts", null)
        if (contactsJson != null) {
            // One malformed entry or unknown enum name aborts the whole load and leaves contacts
            // empty; the bad string stays stored until the next persistContacts overwrites it.
            try {
                val arr = JSONArray(contactsJson)
                val list = mutableListOf<Contact>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Optional fields are read only when present; a missing role becomes
                    // Caregiver, unlike addContact's Recipient default.
                    list.add(Contact(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        walletAddress = o.getString("walletAddress"),
                        pairStatus = PairStatus.valueOf(o.getString("pairStatus")),
                        lastConfirmationTime = if (o.has("lastConfirmationTime")) o.getLong("lastConfirmationTime") else null,
                        lastConfirmationTx = if (o.has("lastConfirmationTx")) o.getString("lastConfirmationTx") else null,
                        escrowBalance = if (o.has("escrowBalance")) o.getLong("escrowBalance") else null,
                        role = if (o.has("role")) ContactRole.valueOf(o.getString("role")) else ContactRole.Caregiver,
                    ))
                }
                _contacts.value = list
            } catch (_: Exception) {}
        }
    }

    /**
     * Null fields are left out, which matches the has() checks on load; enums are stored by name,
     * so renaming a constant makes loading fail.
     */
    private fun persistContacts() {
        val arr = JSONArray()
        for (c in _contacts.value) {
            val o = JSONObject()
            o.put("id", c.id)
            o.put("name", c.name)
            o.put("walletAddress", c.walletAddress)
            o.put("pairStatus", c.pairStatus.name)
            c.lastConfirmationTime?.let { o.put("lastConfirmationTime", it) }
            c.lastConfirmationTx?.let { o.put("lastConfirmationTx", it) }
            c.escrowBalance?.let { o.put("escrowBalance", it) }
            o.put("role", c.role.name)
            arr.put(o)
        }
        // apply returns at once and writes to disk in the background.
        prefs.edit().putString("contacts", arr.toString()).apply()
    }

    fun setOnboardingComplete() {
        _onboardingComplete.value = true
        prefs.edit().putBoolean("onboarding_complete", true).apply()
    }

    fun connectWallet(publicKey: String, isEmbedded: Boolean = false) {
        // update keeps the current balance and other fields and replaces only these three.
        _wallet.update { it.copy(connected = true, publicKey = publicKey, isEmbedded = isEmbedded) }
        prefs.edit()
            .putString("wallet_pubkey", publicKey)
            .putBoolean("wallet_embedded", isEmbedded)
            .apply()
    }

    fun disconnectWallet() {
        // Also clears the in-memory balance along with the connection.
        _wallet.value = WalletState()
        prefs.edit()
            .remove("wallet_pubkey")
            .remove("wallet_embedded")
            .apply()
    }

    fun updateBalance(balance: Double) {
        _wallet.update { it.copy(balance = balance) }
    }

    /**
     * Duplicate wallet addresses are not checked, so two contacts can share one, and
     * updateContactEscrowByWallet then changes both.
     */
    fun addContact(name: String, walletAddress: String, role: ContactRole = ContactRole.Recipient): Contact {
        val contact = Contact(name = name, walletAddress = walletAddress, role = role)
        _contacts.update { it + contact }
        persistContacts()
        return contact
    }

    fun deleteContact(contactId: String) {
        // Reminders for the removed contact are dropped too; only the contact list is written to
        // prefs, since reminders are never persisted.
        _contacts.update { list -> list.filter { it.id != contactId } }
        _reminders.update { list -> list.filter { it.contactId != contactId } }
        persistContacts()
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites the stored array.
     */
    fun renameContact(contactId: String, newName: String) {
        _contacts.update { list ->
            list.map { if (it.id == contactId) it.copy(name = newName) else it }
        }
        persistContacts()
    }

    fun updateContactStatus(contactId: String, status: PairStatus) {
        _contacts.update { list ->
            list.map { if (it.id == contactId) it.copy(pairStatus = status) else it }
        }
        persistContacts()
    }

    fun updateContactEscrow(contactId: String, balanceLamports: Long) {
        _contacts.update { list ->
            list.map { if (it.id == contactId) it.copy(escrowBalance = balanceLamports) else it }
        }
        persistContacts()
    }

    /**
     * Matches by address instead of id, so every contact with this wallet gets the same balance.
     */
    fun updateContactEscrowByWallet(walletAddress: String, balanceLamports: Long) {
        _contacts.update { list ->
            list.map { if (it.walletAddress == walletAddress) it.copy(escrowBalance = balanceLamports) else it }
        }
        persistContacts()
    }

    fun setAutoTopUpEnabled(enabled: Boolean) {
        _settings.update { it.copy(autoTopUpEnabled = enabled) }
        prefs.edit().putBoolean("auto_topup_enabled", enabled).apply()
    }

    /**
     * No range check is made; the value is stored exactly as given.
     */
    fun setAutoTopUpAmount(lamports: Long) {
        _settings.update { it.copy(autoTopUpLamports = lamports) }
        prefs.edit().putLong("auto_topup_amount", lamports).apply()
    }

    fun updateContactConfirmation(contactId: String, time: Long, tx: String) {
        _contacts.update { list ->
            list.map { if (it.id == contactId) it.copy(lastConfirmationTime = time, lastConfirmationTx = tx) else it }
        }
        persistContacts()
    }

    /**
     * Reminders exist only in memory and are gone after a restart.
     */
    fun addReminder(contactId: String, hour: Int, minute: Int): Reminder {
        val reminder = Reminder(contactId = contactId, scheduledTimeHour = hour, scheduledTimeMinute = minute)
        _reminders.update { it + reminder }
        return reminder
    }

    fun deleteReminder(reminderId: String) {
        _reminders.update { list -> list.filter { it.id != reminderId } }
    }

    /**
     * Flips enabled on the matching reminder; an unknown id changes nothing.
     */
    fun toggleReminder(reminderId: String) {
        _reminders.update { list ->
            list.map { if (it.id == reminderId) it.copy(enabled = !it.enabled) else it }
        }
    }

    /**
     * Returns a snapshot taken at call time, which does not update later.
     */
    fun getRemindersForContact(contactId: String): List<Reminder> {
        return _reminders.value.filter { it.contactId == contactId }
    }

    /**
     * No deduplication is done: a second request from the same wallet adds a separate entry.
     */
    fun addIncomingRequest(fromWallet: String, fromName: String? = null) {
        val request = IncomingPairRequest(fromWalletAddress = fromWallet, fromName = fromName)
        _incomingRequests.update { it + request }
    }

    fun removeIncomingRequest(requestId: String) {
        _incomingRequests.update { list -> list.filter { it.id != requestId } }
    }
}
