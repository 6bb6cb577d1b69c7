package com.dorvifen.game.ui

import com.dorvifen.game.data.TrophyResult
import kotlin.comparisons.compareValues

class SettledAtDescendingComparator<T> : Comparator<T> {
    /**
     * Operands reversed so the latest settledAt sorts first; elements must be TrophyResult.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as TrophyResult).settledAt, (a as TrophyResult).settledAt)
}
