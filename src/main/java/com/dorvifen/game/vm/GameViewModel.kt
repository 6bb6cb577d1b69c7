package com.dorvifen.game.vm

import android.app.Application
import android.graphics.Color
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dorvifen.game.audio.Sfx
import com.dorvifen.game.audio.SoundFx
import com.dorvifen.game.data.ApiResult
import com.dorvifen.game.data.AuthResp
import com.dorvifen.game.data.CompIdentity
import com.dorvifen.game.data.CompetitionApi
import com.dorvifen.game.data.GameStore
import com.dorvifen.game.data.Leaderboard
import com.dorvifen.game.data.MyRank
import com.dorvifen.game.data.PlayerProfile
import com.dorvifen.game.data.Stats
import com.dorvifen.game.data.Trophies
import com.dorvifen.game.model.EMPTY
import com.dorvifen.game.model.GameEngine
import com.dorvifen.game.model.GameState
import kotlin.random.Random
import kotlinx.coroutines.launch
import com.dorvifen.game.model.Piece

/**
 * Holds the game state, settings and competition identity, and persists them
 * through [GameStore].
 */
class GameViewModel(app: Application) : AndroidViewModel(app) {
    private val store = GameStore(app)
    private val rng = Random(System.nanoTime())
    private var loaded = false
    private var undoSnapshot: GameState? = null
    /**
     * Increases on every place, so two placements with identical results still yield distinct
     * effects.
     */
    private var effectSeq = 0L
    private var gameOverNoted = false

    /**
     * neverEqualPolicy makes every assignment notify observers, even when the new GameState equals
     * the old one, as after an undo back to an identical state.
     */
    var state: GameState by mutableStateOf(GameEngine.newGame(rng, 0), neverEqualPolicy()); private set
    var profile: PlayerProfile by mutableStateOf(PlayerProfile("", "")); private set
    var tileSkin: String by mutableStateOf("glossy"); private set
    var tileColor: Int by mutableStateOf(0xFFA94E39.toInt()); private set
    var tileRandomColor: Boolean by mutableStateOf(false); private set
    var avatarPath: String? by mutableStateOf(null); private set
    var sfxOn: Boolean by mutableStateOf(true); private set
    var stats: Stats by mutableStateOf(Stats(0, 0, 0, 0, 0)); private set

    // Last finished run.
    var lastScore: Int by mutableStateOf(0); private set
    /** Strongest record the last run beat, or null when it beat none. */
    var lastRecord: String? by mutableStateOf(null); private set
    private var lastRotates: Int = 0
    private var lastMirrors: Int = 0
    private var lastStashes: Int = 0
    private var lastTipAt: Long = 0

    // Competition identity and its auth token.
    var compAlias: String? by mutableStateOf(null); private set
    /** Competition player id; empty when not registered. */
    var compPlayerId: String by mutableStateOf(""); private set
    private var compToken: String? = null

    var scoreDocked: Boolean by mutableStateOf(false)
    var undoAvailable: Boolean by mutableStateOf(false); private set

    /** Uid of a tall piece just stashed in the Keep bank whose tray slot should
     *  play a brief spin; null when none. */
    var stashSpinUid: Long? by mutableStateOf(null); private set
    /** One-shot UI event fired on a successful place; composables observe it. */
    var effect: PlaceEffect? by mutableStateOf(null); private set
    /** A record just crossed, fired the moment it happens. */
    var recordEvent: String? by mutableStateOf(null); private set
    private var preGame: Stats = Stats(0, 0, 0, 0, 0)
    private val firedRecords = mutableSetOf<String>()

    /** Player trophies (null when not registered or not loaded yet). */
    var trophies: Trophies? by mutableStateOf(null); private set

    init {
        viewModelScope.launch {
            val saved = store.load()
            profile = saved.profile
            stats = saved.stats
            // Records are judged against this snapshot, not the live stats, which recordScore
            // raises after every place and would then always equal the current score.
            preGame = saved.stats
            lastScore = saved.lastScore
            lastRecord = saved.lastRecord
            lastRotates = saved.lastRotates
            lastMirrors = saved.lastMirrors
            lastStashes = saved.lastStashes
            lastTipAt = saved.lastTipAt
            tileSkin = saved.tileSkin
            tileColor = saved.tileColor
            tileRandomColor = saved.tileRandom
            avatarPath = saved.avatarPath
            sfxOn = saved.sfxOn
            // The sound engine follows the saved setting from startup on.
            SoundFx.enabled = saved.sfxOn
            store.loadCompetition()?.let {
                compPlayerId = it.playerId
                compAlias = it.alias
                compToken = it.token
            }
            // With no saved game, the placeholder stays, and its highScore is replaced by the
            // stored all-time best.
            state = (store.loadGame() ?: state).copy(highScore = saved.stats.ath)
            // Until this flips, persistGame and record do nothing, so the placeholder game built
            // at construction never overwrites the saved run or the stored stats.
            loaded = true
        }
    }

    /** True once the player completed the competition registration. */
    val isRegistered: Boolean get() = compToken != null

    fun consumeStashSpin() { stashSpinUid = null }

    // ── Milestones & records ──────────────────────────────────────────────────

    /** A record only counts once the run reaches a third of the all-time best. */
    private fun meaningfulRecord(): Boolean =
        preGame.ath > 0 && state.score * 3 >= preGame.ath

    /** Strongest period this run beat (ath > year > month > week > day) — only
     *  when the record is meaningful; a null means no record to celebrate. */
    fun topRecord(): String? {
        if (!meaningfulRecord()) return null
        val s = state.score
        return when {
            preGame.ath > 0 && s > preGame.ath -> "ALL-TIME BEST"
            preGame.year > 0 && s > preGame.year -> "YEARLY BEST"
            preGame.month > 0 && s > preGame.month -> "MONTHLY BEST"
            preGame.week > 0 && s > preGame.week -> "WEEKLY BEST"
            preGame.day > 0 && s > preGame.day -> "DAILY BEST"
            else -> null
        }
    }

    /** True when this run beat the all-time best from before the game. */
    fun isNewAllTime(): Boolean =
        preGame.ath > 0 && state.score > preGame.ath

    /** Game over — remember the run locally and submit the score when
     *  registered. Runs once per game. */
    fun noteGameOver() {
        if (gameOverNoted) return
        // Set before any side effect, so repeated calls for the same game do nothing until newGame
        // resets it.
        gameOverNoted = true
        SoundFx.play(Sfx.GAMEOVER, volume = 0.75f)
        val score = state.score
        val record = topRecord()
        lastScore = score
        lastRecord = record
        lastRotates = rotateCount
        lastMirrors = mirrorCount
        lastStashes = stashCount
        // Values are captured here, so a newGame that zeroes the counters before the save runs
        // cannot change what is stored.
        viewModelScope.launch { store.saveLastGame(score, record, rotateCount, mirrorCount, stashCount) }
        compToken?.let { token ->
            viewModelScope.launch { checkAuth(CompetitionApi.submitScore(token, score)) }
        }
    }

    /** Registration / recovery both land here: persist and expose the identity. */
    private suspend fun applyIdentity(a: AuthResp) {
        store.saveCompetition(CompIdentity(a.playerId, a.alias, a.token))
        compPlayerId = a.playerId
        compAlias = a.alias
        compToken = a.token
    }

    /** A rejected token (401): forget this device's registration, then hand
     *  the result back to the caller unchanged. */
    private suspend fun <T> checkAuth(r: ApiResult<T>): ApiResult<T> {
        // Only a 401 drops the identity; any other error leaves registration intact.
        if (r is ApiResult.Err && r.code == 401) {
            store.clearCompetition()
            compToken = null; compAlias = null; compPlayerId = ""
        }
        return r
    }

    /** Returns null on success, otherwise the error message. */
    suspend fun register(alias: String, pin: String): String? =
        when (val r = CompetitionApi.register(alias.trim(), pin)) {
            is ApiResult.Ok -> { applyIdentity(r.value); null }
            is ApiResult.Err -> r.message
        }

    /** Returns null on success, otherwise the error message. */
    suspend fun recover(alias: String, pin: String): String? =
        when (val r = CompetitionApi.recover(alias.trim(), pin)) {
            is ApiResult.Ok -> { applyIdentity(r.value); null }
            is ApiResult.Err -> r.message
        }

    suspend fun loadLeaderboard(period: String, metric: String): ApiResult<Leaderboard> =
        CompetitionApi.leaderboard(period, metric)

    suspend fun loadMyRanks(): ApiResult<List<MyRank>> {
        // Without a token a 401 is returned locally, with no network call and nothing cleared.
        val token = compToken ?: return ApiResult.Err(401, "Not registered")
        return checkAuth(CompetitionApi.myRanks(token))
    }

    suspend fun loadTrophies(): ApiResult<Trophies> {
        val token = compToken ?: return ApiResult.Err(401, "Not registered")
        return checkAuth(CompetitionApi.trophies(token))
    }

    /** Best-effort trophies refresh for the profile header. */
    fun refreshTrophies() {
        // A failed refresh keeps the trophies already shown; only being unregistered clears them.
        if (compToken == null) { trophies = null; return }
        viewModelScope.launch {
            val r = loadTrophies()
            if (r is ApiResult.Ok) trophies = r.value
        }
    }

    /** The celebration banner left the screen — ready for the next crossing. */
    fun consumeRecordEvent() { recordEvent = null }

    /** Fire the most prestigious just-crossed record, once per period per run. */
    private fun checkRecords() {
        val s = state.score
        val checks = listOf(
            "ALL-TIME BEST" to preGame.ath,
            "YEARLY BEST" to preGame.year,
            "MONTHLY BEST" to preGame.month,
            "WEEKLY BEST" to preGame.week,
            "DAILY BEST" to preGame.day,
        )
        var top: String? = null
        for ((label, threshold) in checks) {
            // Every period crossed is marked fired, but only the first in list order is announced.
            // A lesser period crossed by the same placement is never announced later in the run.
            if (threshold > 0 && s > threshold && label !in firedRecords) {
                firedRecords.add(label)
                if (top == null) top = label
            }
        }
        if (top != null) {
            recordEvent = top
            SoundFx.play(Sfx.RECORD, volume = 0.9f)
        }
    }

    /** Persist the current run so a backgrounded/closed app resumes exactly. */
    private fun persistGame() {
        if (!loaded) return
        viewModelScope.launch { store.saveGame(state) }
    }

    // Rotate / mirror — works on a tray piece or one stashed in the hold bank.
    // Silently ignored once that piece is gone (e.g. already placed).
    private var rotateCount = 0
    private var mirrorCount = 0
    private var stashCount = 0

    fun rotate(source: Source, index: Int) {
        rotateCount++
        SoundFx.play(Sfx.TWIST, volume = 0.5f)
        when (source) {
            Source.TRAY -> {
                val p = state.tray.getOrNull(index) ?: return
                val t = state.tray.toMutableList(); t[index] = p.rotated(); state = state.copy(tray = t)
            }
            Source.BANK -> {
                val p = state.bank.getOrNull(index) ?: return
                val b = state.bank.toMutableList(); b[index] = p.rotated(); state = state.copy(bank = b)
            }
        }
        persistGame()
    }

    fun mirror(source: Source, index: Int) {
        mirrorCount++
        SoundFx.play(Sfx.TWIST, rate = 0.9f, volume = 0.5f)
        when (source) {
            Source.TRAY -> {
                val p = state.tray.getOrNull(index) ?: return
                val t = state.tray.toMutableList(); t[index] = p.mirrored(); state = state.copy(tray = t)
            }
            Source.BANK -> {
                val p = state.bank.getOrNull(index) ?: return
                val b = state.bank.toMutableList(); b[index] = p.mirrored(); state = state.copy(bank = b)
            }
        }
        persistGame()
    }

    /** Stash a tray piece in a fixed bank slot (tap a bank slot while dragging). */
    fun saveToBank(trayIndex: Int, slot: Int): Boolean {
        if (state.gameOver) return false
        // Read before the engine call, because the tray slot may no longer hold this piece
        // afterwards.
        val moved = state.tray.getOrNull(trayIndex)
        val prev = state
        val next = GameEngine.saveToBank(prev, trayIndex, slot, rng)
        // The engine handing back the same instance means the stash was refused, so undo, counters
        // and sound are left alone.
        if (next === prev) return false
        // Only a piece taller than it is wide gets the spin.
        stashSpinUid = if (moved != null && moved.height > moved.width) moved.uid else null
        undoSnapshot = prev
        undoAvailable = true
        state = next
        stashCount++
        SoundFx.play(Sfx.STASH, volume = 0.7f)
        persistGame()
        return true
    }

    /** Move a stashed piece from the bank into the first empty tray slot.
     *  Undo restores the hold bank too. */
    fun moveBankToTray(bankIndex: Int): Boolean {
        val piece = state.bank.getOrNull(bankIndex) ?: return false
        // With no empty tray slot, nothing changes and false is returned.
        val slot = state.tray.indexOfFirst { it == null }.takeIf { it >= 0 } ?: return false
        val tray = state.tray.toMutableList().also { it[slot] = piece }
        val bank = state.bank.toMutableList().also { it[bankIndex] = null }
        undoSnapshot = state
        undoAvailable = true
        state = state.copy(tray = tray, bank = bank)
        persistGame()
        return true
    }

    /** Returns true if the piece was placed. On success, fires a [PlaceEffect] and
     *  records the achieved score into the best-scores ledger. */
    fun place(source: Source, index: Int, anchorR: Int, anchorC: Int): Boolean {
        if (state.gameOver) return false
        val piece = when (source) {
            Source.TRAY -> state.tray.getOrNull(index)
            Source.BANK -> state.bank.getOrNull(index)
        } ?: return false
        // -1 tells the engine the piece did not come from that container.
        val trayIndex = if (source == Source.TRAY) index else -1
        val bankIndex = if (source == Source.BANK) index else -1
        val result = GameEngine.place(state, piece, anchorR, anchorC, trayIndex, bankIndex, rng) ?: return false
        // Only one level of undo is kept; each successful move replaces the snapshot.
        undoSnapshot = state
        undoAvailable = true
        state = result.state
        effect = PlaceEffect(
            effectSeq++, result.clearedCells, result.clearedColors,
            result.clearedBoxes, result.linesCleared, result.streak,
            result.gained, result.boardCleared,
        )
        SoundFx.play(Sfx.PLACE, volume = 0.7f)
        if (result.linesCleared > 0) {
            // Pitch rises with the lines cleared, more for a full-board clear.
            val steps = (result.linesCleared - 1).coerceAtMost(4) + if (result.boardCleared) 2 else 0
            SoundFx.play(Sfx.CLEAR, rate = 1f + steps * 0.09f, volume = 0.85f)
        }
        record()
        persistGame()
        return true
    }

    fun undo() {
        // A second undo in a row does nothing. Stats already recorded and records already fired
        // are not rolled back.
        val snap = undoSnapshot ?: return
        state = snap
        undoSnapshot = null
        undoAvailable = false
        effect = null
        persistGame()
    }

    fun newGame() {
        // The high score carries over into the fresh game.
        state = GameEngine.newGame(rng, state.highScore)
        // Random color mode rolls a new tile color for every game.
        if (tileRandomColor) applyRandomTileColor()
        undoSnapshot = null
        undoAvailable = false
        effect = null
        // The baseline for the new run includes every score recorded so far.
        preGame = stats
        firedRecords.clear()
        recordEvent = null
        gameOverNoted = false
        rotateCount = 0
        mirrorCount = 0
        stashCount = 0
        persistGame()
    }

    /** True until a tip has been shown for the first time. */
    val firstTip: Boolean get() = lastTipAt == 0L

    /** Features the last finished game never used; tips repeat at most once
     *  every 30 days. */
    fun pendingTip(): List<TipFeature> {
        // 30 days is 2,592,000,000 ms. A lastTipAt of 0 always passes this check.
        if (System.currentTimeMillis() - lastTipAt < TIP_INTERVAL_MS) {
            return emptyList()
        }
        return buildList {
            if (lastRotates == 0) add(TipFeature.ROTATE)
            if (lastMirrors == 0) add(TipFeature.MIRROR)
            if (lastStashes == 0) add(TipFeature.STASH)
        }
    }

    /** Marks the tip as shown, starting the next cooldown. */
    fun consumeTip() {
        val now = System.currentTimeMillis()
        lastTipAt = now
        viewModelScope.launch { store.saveTipShown(now) }
    }

    fun rename(name: String) {
        // Capped at 20 characters after trimming; a blank entry keeps the current name.
        val typed = name.trim().take(20).ifBlank { profile.name }
        profile = profile.copy(name = typed)
        viewModelScope.launch { store.saveName(typed) }
    }

    fun chooseTileSkin(skin: String) {
        tileSkin = skin
        viewModelScope.launch { store.saveTileSkin(skin) }
    }

    /** Picking a color turns random color mode off. */
    fun chooseTileColor(color: Int) {
        tileColor = color
        // The random-mode flag is cleared in memory and in the store, so the next game keeps this
        // color.
        tileRandomColor = false
        viewModelScope.launch {
            store.saveTileColor(color)
            store.saveTileRandom(false)
        }
    }

    fun enableSfx(on: Boolean) {
        sfxOn = on
        SoundFx.enabled = on
        // The sound plays after enabling so it is audible as confirmation; turning sound off stays
        // silent.
        if (on) SoundFx.play(Sfx.TWIST)
        viewModelScope.launch { store.saveSfxOn(on) }
    }

    fun setRandomColorMode(on: Boolean) {
        tileRandomColor = on
        viewModelScope.launch { store.saveTileRandom(on) }
        // Re-enabling rolls the color NOW — not at the next new game.
        if (on) applyRandomTileColor()
    }

    fun chooseAvatar(path: String?) {
        avatarPath = path
        viewModelScope.launch { store.saveAvatarPath(path) }
    }

    /** Roll a fresh random tile color and persist it. */
    private fun applyRandomTileColor() {
        // Only the hue is random, from 0 to 360; saturation and value are fixed, so rolled colors
        // stay equally muted.
        val hsv = floatArrayOf(rng.nextFloat() * 360f, 0.62f, 0.72f)
        val color = Color.HSVToColor(hsv)
        tileColor = color
        viewModelScope.launch { store.saveTileColor(color) }
    }

    /** Clears the one-shot effect after the animation overlay has played it once. */
    fun consumeEffect() { effect = null }

    /** Debug helper: clears the board and randomly fills about 60% of the
     *  bottom four rows; tray and score are untouched. */
    fun debugFillBoard() {
        // 81 cells form a 9x9 board, all set to -1; rows 5 to 8 are the bottom four.
        val b = IntArray(GameEngine.CELLS) { EMPTY }
        for (i in 0 until GameEngine.CELLS) {
            val r = i / GameEngine.SIZE
            if (r >= 5 && rng.nextFloat() < 0.6f) b[i] = 0
        }
        state = state.copy(board = b)
    }

    private fun record() {
        // Before load, recordScore would write against stats that are about to be replaced.
        if (!loaded) return
        checkRecords()
        val s = state.score
        // The score is read before launching, so later moves cannot change the value recorded.
        viewModelScope.launch { stats = store.recordScore(s) }
    }

    companion object {
        fun factory(app: Application): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked; this factory only ever builds GameViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = GameViewModel(app) as T
        }
    }
}

/**
 * 30 days in milliseconds (2,592,000,000). The Long literal keeps the product from overflowing
 * Int.
 */
private const val TIP_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000

/**
 * True only when GameEngine.canPlaceAt accepts this piece at the anchor on the current board.
 */
fun GameState.previewAnchorValid(piece: Piece, anchorR: Int, anchorC: Int): Boolean =
    GameEngine.canPlaceAt(board, piece, anchorR, anchorC)
