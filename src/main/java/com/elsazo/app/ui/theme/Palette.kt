package com.elsazo.app.ui.theme

import androidx.compose.ui.graphics.Color

// Nombres con que los importan las pantallas.
val raidRed = RaidRed
val raidBg = RaidBg
val raidSurface = RaidSurface
val raidText = RaidText
val raidMuted = RaidMuted
val raidDanger = Color(0xFFFF5A4E)
val RaidTextSecondary = Color(0xFFB4BEBA)
