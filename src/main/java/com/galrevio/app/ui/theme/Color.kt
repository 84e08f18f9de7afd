/*
 * Fixed ARGB colour constants shared across the UI: the sage, blush, lavender and cream palette,
 * three text greys, status colours, and card and divider backgrounds.
 */
package com.galrevio.app.ui.theme

import androidx.compose.ui.graphics.Color

val Sage = Color(0xFF8FAE8B)
val SageLight = Color(0xFFB5D1B2)
val SageSurface = Color(0xFFF2F7F1)
val Blush = Color(0xFFF2C4C4)
val Lavender = Color(0xFFCCC5E0)
val Cream = Color(0xFFFFF9F0)
val White = Color(0xFFFFFFFF)
val DarkText = Color(0xFF2D2D2D)
val MediumText = Color(0xFF6B6B6B)
val LightText = Color(0xFF9E9E9E)
val StatusPending = Color(0xFFE8C547)
val StatusAccepted = Color(0xFF6BBF6B)
val StatusRejected = Color(0xFFD47272)
val CardBg = Color(0xFFFCFCFC)
val DividerColor = Color(0xFFEEEEEE)
