/*
 * Draws the statistics panel only from values handed in: five best-score rows read from Stats,
 * then a trophy section. The trophy section depends on registration and on whether a Trophies
 * result has arrived. StatsScreen holds no state of its own. It asks for a refresh once through
 * onAvailabilityChange and redraws when the caller passes new trophies. The rows share PanelTitle,
 * Note and TrophyIcon, and TrophyIcon picks its tint through medalColor. PanelTitle and Note are
 * internal so other panels in the module can use them.
 */
package com.dorvifen.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvifen.game.R
import com.dorvifen.game.data.Stats
import com.dorvifen.game.data.Tally
import com.dorvifen.game.data.Trophies
import com.dorvifen.game.data.TrophyResult

/**
 * The statistics: the best score of each period and, when [registered], the competition
 * trophies. A full-screen panel like [ProfileScreen]; the close button and system back call
 * [onDismiss].
 *
 * [onAvailabilityChange] runs once when the panel opens, so the caller can refresh [trophies].
 */
@Composable
fun StatsScreen(
    stats: Stats,
    trophies: Trophies?,
    registered: Boolean,
    onAvailabilityChange: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back closes the screen.
    BackHandler { onDismiss() }
    // Keyed on Unit, so the refresh is asked for once per opening, not on every recomposition.
    LaunchedEffect(Unit) { onAvailabilityChange() }

    // Fills the screen with the theme background, so the panel covers whatever lies behind it.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Scrolls, because a long list of trophies can outgrow the screen.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
            // The close button and BackHandler both end in onDismiss.
            PanelTitle("Statistics", onDismiss)

            Spacer(Modifier.height(16.dp))

            // Longest period first, the order in which records rank.
            SectionLabel("Best scores")
            Spacer(Modifier.height(8.dp))
            // The row order is fixed here and never depends on the values in stats.
            BestRow("All-time", stats.ath)
            BestRow("This year", stats.year)
            BestRow("This month", stats.month)
            BestRow("This week", stats.week)
            BestRow("Today", stats.day)

            Spacer(Modifier.height(28.dp))

            SectionLabel("Trophies")
            Spacer(Modifier.height(8.dp))
            // The branches are checked in order. An unregistered player sees the registration note
            // even when trophies is non-null.
            when {
                !registered -> Note("Register in Competition to win trophies.")
                // Null until the refresh answers, and kept null when it fails.
                trophies == null || trophies.results.isEmpty() -> Note("No trophies yet.")
                else -> {
                    // The counts come from trophies.tally as given and are not counted from
                    // results here.
                    TallyRow(trophies.tally)
                    Spacer(Modifier.height(12.dp))
                    // Newest first.
                    trophies.results.sortedWith(SettledAtDescendingComparator()).forEach { TrophyRow(it) }
                }
            }
        }
    }
}

/** A full-screen panel's title row, as on the profile: the title and a close button. */
@Composable
internal fun PanelTitle(title: String, onClose: () -> Unit) {
    // SpaceBetween puts the title at the start and the close button at the far end.
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            title,
            fontSize = 26.sp,
            fontWeight = FontWeight.Black,
            color = MaterialTheme.colorScheme.onBackground
        )
        // Its content description is "Close", which is how tests find this button.
        IconButton(onClick = onClose) {
            Icon(
                Icons.Default.Close, "Close",
                tint = MaterialTheme.colorScheme.onBackground
            )
        }
    }
}

/** One period's best: the period's name, then the score (0 while the period has none). */
@Composable
private fun BestRow(label: String, best: Int) {
    // Merged, so the name and the score are read out (and found) together.
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, fontSize = 16.sp, color = MaterialTheme.colorScheme.onBackground)
        // Takes all free width, pushing the score to the right edge.
        Spacer(Modifier.weight(1f))
        Text(
            best.toString(),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground
        )
    }
}

/** A faint line of explanation in place of what is not there. */
@Composable
internal fun Note(text: String) {
    // The onBackground colour at 60% alpha makes the note fainter than the rows above it.
    Text(text, fontSize = 14.sp, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
}

/** The medal colour for a final rank: gold for 1st, silver for 2nd, bronze for the rest. */
private fun medalColor(rank: Int): Color = when (rank) {
    1 -> Color(0xFFD4AF37)
    2 -> Color(0xFFB4B8BC)
    else -> Color(0xFFCD7F32)
}

/** The trophy drawable tinted in the medal colour of [rank]. */
@Composable
private fun TrophyIcon(rank: Int, size: Int) {
    // A null content description makes screen readers skip the icon.
    Image(
        painterResource(R.drawable.trophy),
        contentDescription = null,
        modifier = Modifier.size(size.dp),
        colorFilter = ColorFilter.tint(medalColor(rank))
    )
}

/** The gold / silver / bronze counts, each beside its trophy. */
@Composable
private fun TallyRow(tally: Tally) {
    // Clipped before the background is drawn, so the surface colour gets the rounded corners. The
    // padding comes last and stays inside them.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Pairs each count with rank 1, 2 or 3, so TrophyIcon tints it gold, silver or bronze.
        listOf(1 to tally.gold, 2 to tally.silver, 3 to tally.bronze).forEach { (rank, count) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                TrophyIcon(rank, 28)
                Spacer(Modifier.size(6.dp))
                Text(
                    count.toString(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}

/** One settled result: its trophy, rank, period and metric, and the value it was won with. */
@Composable
private fun TrophyRow(result: TrophyResult) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tinted by the result's own rank.
        TrophyIcon(result.rank, 22)
        Spacer(Modifier.size(10.dp))
        // Example: rank 2, period "week" and metric "best" give "#2 · Week best". Only the
        // period's first character is capitalised.
        Text(
            "#${result.rank} · ${result.period.replaceFirstChar { it.uppercase() }} ${result.metric}",
            fontSize = 15.sp,
            color = MaterialTheme.colorScheme.onBackground
        )
        // Pushes the winning value to the right edge.
        Spacer(Modifier.weight(1f))
        Text(
            result.value.toString(),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground
        )
    }
}
