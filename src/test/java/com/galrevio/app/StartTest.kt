/*
 * Checks where the app opens. A first run lands on the welcome screen's Get Started. After
 * onboarding is complete, the app opens on the main screen, whose Info tab explains the app.
 */
package com.galrevio.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrevio.app.data.repository.AppRepository
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = mainThreadComposeRule()

    @Before fun setUp() = TestApp.fresh()

    @Test fun firstRunOpensOnWelcome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Get Started")
        }
    }

    @Test fun completedOnboardingOpensOnMainWithInfoTab() {
        AppRepository.setOnboardingComplete()
        // init runs again after the flag is set, so the activity starts from the stored, onboarded
        // state.
        AppRepository.init(TestApp.context)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Info")
            compose.onNodeWithText("Info").performClick()
            compose.onNodeWithText("What is GalreVio?").assertExists()
        }
    }
}
