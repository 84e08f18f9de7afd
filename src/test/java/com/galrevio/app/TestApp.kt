package com.galrevio.app

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.EmbeddedWalletManager
import standin.StandIns

/**
 * A fresh start for each test: the stand-ins running and emptied, and the process-wide stores
 * (which outlive one test under Robolectric) bound to this test's storage and emptied too.
 */
object TestApp {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun fresh() {
        StandIns.start()
        StandIns.solana.reset()
        StandIns.relay.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        AppRepository.init(context)
        AppRepository.disconnectWallet()
        AppRepository.contacts.value.forEach { AppRepository.deleteContact(it.id) }
        AppRepository.reminders.value.forEach { AppRepository.deleteReminder(it.id) }
        AppRepository.incomingRequests.value.forEach { AppRepository.removeIncomingRequest(it.id) }
        EmbeddedWalletManager.deleteWallet(context)
    }
}

/** Waits, idling the main looper, until [text] shows: splash and airdrop wait in real time. */
fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
