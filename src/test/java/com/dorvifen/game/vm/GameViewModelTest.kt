package com.dorvifen.game.vm

import androidx.datastore.preferences.core.intPreferencesKey
import com.dorvifen.game.app
import com.dorvifen.game.clearStore
import com.dorvifen.game.data.GameStore
import com.dorvifen.game.editStore
import com.dorvifen.game.awaitLoaded
import com.dorvifen.game.settleStore
import com.dorvifen.game.model.Coord
import com.dorvifen.game.model.GameState
import com.dorvifen.game.model.Piece
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    private val store = GameStore(app)
    private val day = 24 * 3600 * 1000L

    @Before fun fresh() = clearStore()

    @After fun settle() = settleStore()

    /** A view model over what the store holds now, once it has read it. */
    private fun loadedVm() = GameViewModel(app).awaitLoaded()

    /** Bests of the current periods, and a saved run at [score] holding three one-cell pieces. */
    private fun seed(ath: Int, year: Int, month: Int, week: Int, day: Int, score: Int) = runBlocking {
        store.load() // stamps the current tags
        editStore {
            it[intPreferencesKey("ath")] = ath
            it[intPreferencesKey("best_year")] = year
            it[intPreferencesKey("best_month")] = month
            it[intPreferencesKey("best_week")] = week
            it[intPreferencesKey("best_day")] = day
        }
        val dot = Piece(1, listOf(Coord(0, 0)), 0)
        store.saveGame(GameState(IntArray(81) { -1 }, List(3) { dot }, List(3) { null }, score, ath, 1, 0, false))
    }

    @Test
    fun tipWaitsThirtyDaysAndNamesOnlyUnusedFeatures() {
        assertEquals(TipFeature.entries, loadedVm().pendingTip())
        runBlocking {
            store.saveLastGame(0, null, 2, 0, 1)
            store.saveTipShown(System.currentTimeMillis() - 29 * day)
        }
        assertEquals(emptyList<TipFeature>(), loadedVm().pendingTip())
        runBlocking { store.saveTipShown(System.currentTimeMillis() - 31 * day) }
        assertEquals(listOf(TipFeature.MIRROR), loadedVm().pendingTip())
    }

    @Test
    fun recordCountsFromAThirdOfTheAllTimeBest() {
        seed(ath = 30, year = 0, month = 0, week = 0, day = 5, score = 8)
        val vm = loadedVm()
        vm.place(Source.TRAY, 0, 0, 0) // 9: past the day best, short of 30 / 3
        assertNull(vm.topRecord())
        vm.place(Source.TRAY, 1, 0, 1) // 10
        assertEquals("DAILY BEST", vm.topRecord())
    }

    @Test
    fun recordEventNamesTheStrongestPeriodOncePerRun() {
        seed(ath = 20, year = 12, month = 10, week = 10, day = 9, score = 9)
        val vm = loadedVm()
        vm.place(Source.TRAY, 0, 0, 0) // 10
        assertEquals("DAILY BEST", vm.recordEvent)
        vm.consumeRecordEvent()
        vm.place(Source.TRAY, 1, 0, 1) // 11: the month and the week at once, the day again
        assertEquals("MONTHLY BEST", vm.recordEvent)
        assertEquals("MONTHLY BEST", vm.topRecord())
        vm.consumeRecordEvent()
        vm.place(Source.TRAY, 2, 0, 2) // 12: nothing not yet announced
        assertNull(vm.recordEvent)
    }
}
