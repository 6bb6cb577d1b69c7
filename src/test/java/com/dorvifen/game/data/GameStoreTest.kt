/*
 * Tests GameStore against the app's real DataStore, which is emptied before each test; tags and
 * bests are edited straight into the preferences. The period checks depend on load stamping the
 * current tag of each period. A best stored under an older tag then counts as zero.
 */
package com.dorvifen.game.data

import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dorvifen.game.app
import com.dorvifen.game.clearStore
import com.dorvifen.game.editStore
import com.dorvifen.game.model.Coord
import com.dorvifen.game.model.GameState
import com.dorvifen.game.model.Piece
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameStoreTest {
    private val store = GameStore(app)

    @Before fun fresh() = clearStore()

    /** Makes the day best 50 under yesterday's tag (and the all-time best 50). */
    private fun staleDay() = editStore {
        val tag = intPreferencesKey("tag_day")
        // One less than the current tag, so an earlier day; this fails with a null error if load
        // has not stamped the tag yet.
        it[tag] = it[tag]!! - 1
        it[intPreferencesKey("best_day")] = 50
        it[intPreferencesKey("ath")] = 50
    }

    @Test
    fun staleTagReadsZero() = runBlocking {
        store.load() // stamps the current tags
        editStore { it[intPreferencesKey("best_week")] = 40 }
        staleDay()
        // With recordScore(7), the stale day best of 50 gives way to 7, week keeps 40 because its
        // tag is current, month and year go from absent to 7, and the all-time 50 stays.
        assertEquals(Stats(ath = 50, day = 7, week = 40, month = 7, year = 7), store.recordScore(7))
        staleDay()
        // Turning the day tag back again makes the 7 just stored stale as well, so load reads the
        // day best as 0.
        assertEquals(Stats(ath = 50, day = 0, week = 40, month = 7, year = 7), store.load().stats)
    }

    @Test
    fun loadGamePadsTheBankAndDropsAnUndecodableSave() = runBlocking {
        val p = Piece(1, listOf(Coord(0, 0)), 0)
        // The bank is saved with a single piece; reading it back gives three slots, with the two
        // missing ones as null.
        store.saveGame(GameState(IntArray(81) { -1 }, listOf(p, null, null), listOf(p), 5, 0, 1, 0, false))
        assertEquals(listOf(p, null, null), store.loadGame()!!.bank)
        // A cut-off JSON string in game_state makes loadGame return null rather than throw.
        editStore { it[stringPreferencesKey("game_state")] = "{\"board\":" }
        assertNull(store.loadGame())
    }
}
