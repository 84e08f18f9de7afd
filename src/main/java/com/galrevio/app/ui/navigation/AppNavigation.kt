/*
 * Shows one screen at a time, chosen by a saved route string. Splash picks Main or Welcome, and
 * each onboarding step moves the route forward in a fixed order. Finishing onboarding marks it
 * complete before Main is shown. A tab that MainActivity reads from an intent reaches Main through
 * the shared requestedTab state, which MainScreen then consumes.
 */
package com.galrevio.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.galrevio.app.data.repository.AppRepository
import com.galrevio.app.solana.WalletConnectionManager
import com.galrevio.app.ui.screens.MainScreen
import com.galrevio.app.ui.screens.OnboardingAddContactScreen
import com.galrevio.app.ui.screens.OnboardingDoneScreen
import com.galrevio.app.ui.screens.OnboardingWalletScreen
import com.galrevio.app.ui.screens.SplashScreen
import com.galrevio.app.ui.screens.WelcomeScreen
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender

/**
 * The app's screens by route: Splash, then Welcome and the onboarding steps on a first run, or
 * Main once onboarding is complete.
 */
@Composable
fun AppNavigation(
    walletManager: WalletConnectionManager,
    sender: ActivityResultSender,
    requestedTab: MutableState<Tab?>,
) {
    // rememberSaveable keeps the route across activity recreation, so a recreated activity returns
    // to the same step instead of replaying the splash.
    var route by rememberSaveable { mutableStateOf(Screen.Splash.route) }
    // A notification that asks for a tab opens Main at once when onboarding is done.
    LaunchedEffect(requestedTab.value) {
        // requestedTab is only read here, never cleared. While onboarding is incomplete it stays
        // set, and MainScreen applies it once Main is shown.
        if (requestedTab.value != null && AppRepository.onboardingComplete.value) route = Screen.Main.route
    }
    when (route) {
        Screen.Splash.route -> SplashScreen(onFinished = {
            route = if (AppRepository.onboardingComplete.value) Screen.Main.route else Screen.Welcome.route
        })
        Screen.Welcome.route -> WelcomeScreen(onBegin = { route = Screen.OnboardingWallet.route })
        Screen.OnboardingWallet.route -> OnboardingWalletScreen(walletManager, sender, onConnected = {
            route = Screen.OnboardingAddContact.route
        })
        Screen.OnboardingAddContact.route -> OnboardingAddContactScreen(walletManager, sender, onContactAdded = {
            route = Screen.OnboardingDone.route
        })
        // The flag is set before the route changes, so on a later launch the splash goes straight
        // to Main.
        Screen.OnboardingDone.route -> OnboardingDoneScreen(onFinish = {
            AppRepository.setOnboardingComplete()
            route = Screen.Main.route
        })
        Screen.Main.route -> MainScreen(walletManager, sender, requestedTab)
    }
}
