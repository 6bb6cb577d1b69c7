package com.dorvifen.game.ui

import androidx.compose.runtime.Composable
import com.dorvifen.game.data.Stats
import com.dorvifen.game.data.Trophies

// SKELETON (to be written): the statistics panel.
@Composable
fun StatsScreen(
    stats: Stats,
    trophies: Trophies?,
    registered: Boolean,
    onAvailabilityChange: () -> Unit,
    onDismiss: () -> Unit,
) {
}
