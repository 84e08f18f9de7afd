package com.galrevio.app.ui.theme

/*
 * The names the screens and components import for Color.kt's colours. They live in a file of
 * their own, since on the JVM "sage" and "Sage" in one file would both compile to getSage().
 */
val sage = Sage
val lavender = Lavender
val darkText = DarkText
val mediumText = MediumText
val lightText = LightText
val cardBg = CardBg
val dividerColor = DividerColor
val statusAccepted = StatusAccepted
val statusPending = StatusPending
val statusRejected = StatusRejected
