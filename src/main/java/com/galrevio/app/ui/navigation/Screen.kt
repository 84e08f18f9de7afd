/*
 * Lists the top-level destinations, each paired with the string route that identifies it.
 */
package com.galrevio.app.ui.navigation

enum class Screen(val route: String) {
    Splash("splash"),
    Welcome("welcome"),
    OnboardingWallet("onboarding_wallet"),
    OnboardingAddContact("onboarding_add_contact"),
    OnboardingDone("onboarding_done"),
    Main("main")
}
