/*
 * Sets reminders from the UI for an accepted contact and follows two routes. With an embedded
 * wallet, the reminder becomes a 24-hour periodic WorkManager job. When that job runs, it sends
 * the reminder on chain, notifies the relay and tops up a low escrow. With an external wallet, the
 * reminder is kept on the relay in UTC and no local work exists. Pausing and deleting follow the
 * same route as creating, and a worker with no input must fail outright.
 */
package com.galrevio.app

import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isToggleable
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.galrevio.app.data.model.PairStatus
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.GalreVioConfig
import com.galrevio.app.solana.PdaDerivation
import com.galrevio.app.solana.ReminderWorker
import com.galrevio.app.solana.SolanaRpcClient
import com.galrevio.app.solana.WalletConnectionManager.Companion.base58Decode
import com.galrevio.app.solana.WalletConnectionManager.Companion.base58Encode
import com.solana.mobilewalletadapter.clientlib.StandInWallet
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import standin.StandIns

@RunWith(AndroidJUnit4::class)
class ReminderTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val other = OtherPerson()
    /**
     * The default zone is captured when the test is constructed and restored in restoreZone,
     * because one test changes it for the whole process.
     */
    private val zone = TimeZone.getDefault()

    @Before fun setUp() {
        TestApp.fresh()
        other.fund()
    }

    @After fun restoreZone() = TimeZone.setDefault(zone)

    /** Opens the Reminders tab from Bob's card and sets a reminder at the picker's 20:00. */
    private fun setReminderForBob() {
        compose.onNodeWithContentDescription("Set reminders").performClick()
        compose.onNodeWithContentDescription("Add Reminder").performClick()
        compose.awaitText("Set daily reminder")
        compose.onNodeWithContentDescription("Confirm").performClick()
        compose.awaitText("20:00")
    }

    @Test fun embeddedWalletReminderPausesRunsOnChainTellsTheRelayAndTopsUpALowEscrow() {
        val mine = TestApp.onboardedWithEmbeddedWallet()
        other.answerPairFromEmbeddedWallet(escrow = 1_000_000L, accept = true)
        val bob = AppRepository.addContact("Bob", other.address)
        AppRepository.updateContactStatus(bob.id, PairStatus.Accepted)
        TestApp.launch(compose, "Bob").use {
            setReminderForBob()
            val reminder = AppRepository.reminders.value.single()
            val workManager = WorkManager.getInstance(TestApp.context)
            // Reads the work info again on every call, because pausing and resuming replace the
            // work's state.
            fun work() = workManager.getWorkInfosForUniqueWork("reminder_${reminder.id}").get().single()
            compose.onNode(isToggleable()).performClick()
            compose.awaitText("Paused")
            assertEquals(WorkInfo.State.CANCELLED, work().state)
            compose.onNode(isToggleable()).performClick()
            compose.awaitText("Active")
            val work = work()
            assertEquals(WorkInfo.State.ENQUEUED, work.state)
            // The contact tag ties the job to Bob, which lets work be found or cancelled by
            // contact.
            assertTrue(work.tags.contains("contact_${bob.id}"))
            // The next 20:00 is today, or tomorrow if today's has passed. At 21:15 that is
            // tomorrow 20:00, a delay of 22h45m, and a minute of slack covers the time the test
            // took.
            val next = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 20); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                if (before(Calendar.getInstance())) add(Calendar.DAY_OF_MONTH, 1)
            }
            assertTrue(abs(next.timeInMillis - System.currentTimeMillis() - work.initialDelayMillis) < 60_000)
            assertEquals(TimeUnit.HOURS.toMillis(24), work.periodicityInfo!!.repeatIntervalMillis)

            // The test driver marks constraints, the period and the initial delay as met, so the
            // worker runs now instead of at 20:00.
            val driver = WorkManagerTestInitHelper.getTestDriver(TestApp.context)!!
            driver.setAllConstraintsMet(work.id)
            driver.setPeriodDelayMet(work.id)
            driver.setInitialDelayMet(work.id)
            // The escrow was created with 1_000_000 lamports. Running the worker tops it up to
            // 11_000_000.
            compose.await { AppRepository.contacts.value.single().escrowBalance == 11_000_000L }

            val programId = base58Decode(GalreVioConfig.PROGRAM_ID)
            // The pair PDA has mine first, matching the request the embedded wallet made. A single
            // run must leave exactly one reminder account for this pair.
            val (pair, _) = PdaDerivation.findPairPda(base58Decode(mine), other.publicKey, programId)
            val reminders = runBlocking { SolanaRpcClient().getProgramAccounts(GalreVioConfig.PROGRAM_ID, 58, 8, base58Encode(pair)) }
            assertEquals(1, reminders.size)
            val notified = StandIns.relay.notifications.single()
            assertEquals(mine, notified.getString("userAWallet"))
            assertEquals(other.address, notified.getString("userBWallet"))
            compose.await { TestApp.notifications().isNotEmpty() }
            val shown = TestApp.notifications().single()
            assertEquals("Escrow auto top-up", shown.extras.getString("android.title"))
            val manager = TestApp.context.getSystemService(NotificationManager::class.java)!!
            // The top-up notification must be posted on a channel that exists.
            assertNotNull(manager.getNotificationChannel(shown.channelId))

            compose.onNodeWithContentDescription("Delete reminder").performClick()
            compose.awaitText("No reminders for Bob.\nTap + to add one.")
            assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(work.id).get()!!.state)
        }
    }

    @Test fun externalWalletReminderIsKeptByTheRelayInUtcAndPausedAndDeletedThere() {
        // In GMT+05:30, the picker's 20:00 local time is 14:30 UTC (20:00 − 5:30), which is what
        // the relay should store.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"))
        AppRepository.setOnboardingComplete()
        AppRepository.connectWallet(base58Encode(StandInWallet.publicKey))
        val bob = AppRepository.addContact("Bob", other.address)
        AppRepository.updateContactStatus(bob.id, PairStatus.Accepted)
        TestApp.launch(compose, "Bob").use {
            setReminderForBob()
            val id = AppRepository.reminders.value.single().id
            compose.await { StandIns.relay.reminders.containsKey(id) }
            assertEquals(14, StandIns.relay.reminders[id]!!.getInt("hour"))
            assertEquals(30, StandIns.relay.reminders[id]!!.getInt("minute"))
            // An external-wallet reminder is scheduled on the relay only, so no local work exists
            // under its unique name.
            assertTrue(WorkManager.getInstance(TestApp.context).getWorkInfosForUniqueWork("reminder_$id").get().isEmpty())

            compose.onNode(isToggleable()).performClick()
            compose.awaitText("Paused")
            // optBoolean defaults to true, so a missing flag does not count as paused.
            compose.await { StandIns.relay.reminders[id]?.optBoolean("enabled", true) == false }

            // Clearing Bob's filter shows all reminders, so the empty text afterwards is the
            // unfiltered one.
            compose.onNodeWithContentDescription("Clear filter").performClick()
            compose.awaitText("Bob")
            compose.onNodeWithContentDescription("Delete reminder").performClick()
            compose.awaitText("No reminders yet.\nTap the bell icon on a contact to set one.")
            compose.await { StandIns.relay.reminders.isEmpty() }
        }
    }

    @Test fun theWorkerFailsWithoutRetryingOnMissingInput() {
        val worker = TestListenableWorkerBuilder<ReminderWorker>(TestApp.context).build()
        // Built with no input data, the worker must return failure() rather than retry().
        assertEquals(ListenableWorker.Result.failure(), runBlocking { worker.doWork() })
    }
}
