package com.dorvifen.game.ui

import com.dorvifen.game.data.TrophyResult
import kotlin.comparisons.compareValues

class SettledAtDescendingComparator : Comparator<TrophyResult> {
    /**
     * Operands reversed so the latest settledAt sorts first.
     */
    override fun compare(a: TrophyResult, b: TrophyResult): Int =
        compareValues(b.settledAt, a.settledAt)
}
