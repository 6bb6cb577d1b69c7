package com.dorvifen.game.data

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.dorvifen.game.model.BANK_CAPACITY
import com.dorvifen.game.model.GameState

import java.util.Calendar

import kotlin.random.Random

import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * Declared at top level so every GameStore uses one DataStore for the "game" file. DataStore
 * rejects two active instances on the same file.
 */
private val Context.dataStore by preferencesDataStore(name = "game")

/**
 * Unknown keys are skipped, so saved JSON carrying fields that GameState lacks still decodes.
 */
private val json = Json { ignoreUnknownKeys = true }

class GameStore(private val context: Context) {

    private object Keys {
        val ATH = intPreferencesKey("ath")
        val DAY_BEST = intPreferencesKey("best_day")
        val DAY_TAG = intPreferencesKey("tag_day")
        val WEEK_BEST = intPreferencesKey("best_week")
        val WEEK_TAG = intPreferencesKey("tag_week")
        val MONTH_BEST = intPreferencesKey("best_month")
        val MONTH_TAG = intPreferencesKey("tag_month")
        val YEAR_BEST = intPreferencesKey("best_year")
        val YEAR_TAG = intPreferencesKey("tag_year")
        val PLAYER_ID = stringPreferencesKey("player_id")
        val PLAYER_NAME = stringPreferencesKey("player_name")
        val SCORE_X = floatPreferencesKey("score_x")
        val SCORE_Y = floatPreferencesKey("score_y")
        val GAME = stringPreferencesKey("game_state") // in-progress round, stored as JSON

        // Cached end-of-round summary.
        val LAST_SCORE = intPreferencesKey("last_score")
        val LAST_RECORD = stringPreferencesKey("last_record") // absent when the round set no record
        val LAST_ROTATES = intPreferencesKey("last_rotates")
        val LAST_MIRRORS = intPreferencesKey("last_mirrors")
        val LAST_STASHES = intPreferencesKey("last_stashes")

        // Last time a home-screen tip was shown (epoch ms).
        val LAST_TIP_AT = longPreferencesKey("last_tip_at")

        // Tile cosmetics: skin id, fallback colour, and the random-colour toggle.
        val TILE_SKIN = stringPreferencesKey("tile_skin")
        val TILE_COLOR = intPreferencesKey("tile_color")
        val TILE_RANDOM = booleanPreferencesKey("tile_random")

        // Local profile picture stored as a file path.
        val AVATAR_PATH = stringPreferencesKey("avatar_path")

        // Sound on/off; defaults on, persists across launches.
        val SFX_ON = booleanPreferencesKey("sfx_on")

        // Remote competition identity (see CompIdentity); the token is the credential.
        val COMP_TOKEN = stringPreferencesKey("comp_token")
        val COMP_PLAYER_ID = stringPreferencesKey("comp_player_id")
        val COMP_ALIAS = stringPreferencesKey("comp_alias")
    }

    suspend fun saveGame(state: GameState) {
        val encoded = json.encodeToString(GameState.serializer(), state)
        context.dataStore.edit { it[Keys.GAME] = encoded }
    }

    /** Returns the saved round, or null when none is stored or it can't be decoded.
     *  The bank is always padded/trimmed to three slots. */
    suspend fun loadGame(): GameState? {
        val raw = context.dataStore.data.first()[Keys.GAME] ?: return null
        // Any decode failure yields null, so an unreadable save is dropped rather than thrown.
        val decoded = runCatching { json.decodeFromString(GameState.serializer(), raw) }.getOrNull() ?: return null
        return decoded.copy(bank = List(BANK_CAPACITY) { decoded.bank.getOrNull(it) })
    }

    /** Calendar tags for the current day, week, month and year in the device's default timezone. */
    private fun tags(): Tags {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        // Each tag packs the year and the period index so no two periods share a value.
        // DAY_OF_YEAR is at most 366 (under 1000), WEEK_OF_YEAR is at most 53 (under 100) and goes
        // with the week's own year (late December may be week 1 of the next year), and
        // MONTH runs 0..11, so year*12 + month is unique. Example: day 45 of year Y gives Y*1000 +
        // 45.
        return Tags(
            day = year * 1000 + c.get(Calendar.DAY_OF_YEAR),
            week = c.weekYear * 100 + c.get(Calendar.WEEK_OF_YEAR),
            month = year * 12 + c.get(Calendar.MONTH),
            year = year,
        )
    }

    /** A period best "rolls": it stores its tag too, and only counts when the tag matches the current one. */
    private fun rolled(p: Preferences, bestKey: Preferences.Key<Int>, tagKey: Preferences.Key<Int>, tag: Int): Int =
        if (p[tagKey] == tag) (p[bestKey] ?: 0) else 0

    suspend fun load(): SavedData {
        val p = context.dataStore.data.first()
        val tags = tags()
        // Roll the period bests up to the current tags and persist them.
        val day = rolled(p, Keys.DAY_BEST, Keys.DAY_TAG, tags.day)
        val week = rolled(p, Keys.WEEK_BEST, Keys.WEEK_TAG, tags.week)
        val month = rolled(p, Keys.MONTH_BEST, Keys.MONTH_TAG, tags.month)
        val year = rolled(p, Keys.YEAR_BEST, Keys.YEAR_TAG, tags.year)
        val ath = p[Keys.ATH] ?: 0
        // Materialise the identity on first launch so id + public name stay stable across sessions.
        val id = p[Keys.PLAYER_ID] ?: newPlayerId()
        val name = p[Keys.PLAYER_NAME] ?: defaultName(id)
        // Writing the rolled values back zeroes stale bests on disk too, not only in the returned
        // Stats.
        context.dataStore.edit {
            it[Keys.PLAYER_ID] = id
            it[Keys.PLAYER_NAME] = name
            it[Keys.DAY_BEST] = day; it[Keys.DAY_TAG] = tags.day
            it[Keys.WEEK_BEST] = week; it[Keys.WEEK_TAG] = tags.week
            it[Keys.MONTH_BEST] = month; it[Keys.MONTH_TAG] = tags.month
            it[Keys.YEAR_BEST] = year; it[Keys.YEAR_TAG] = tags.year
        }
        // The tile colour default is a Long literal; toInt keeps its low 32 bits, so the stored
        // Int is negative.
        return SavedData(
            Stats(ath, day, week, month, year), PlayerProfile(id, name),
            p[Keys.SCORE_X] ?: 0f, p[Keys.SCORE_Y] ?: 0f,
            p[Keys.LAST_SCORE] ?: 0, p[Keys.LAST_RECORD],
            p[Keys.LAST_ROTATES] ?: 0, p[Keys.LAST_MIRRORS] ?: 0, p[Keys.LAST_STASHES] ?: 0,
            p[Keys.LAST_TIP_AT] ?: 0L,
            p[Keys.TILE_SKIN] ?: "glossy", p[Keys.TILE_COLOR] ?: 0xFFA94E39.toInt(),
            p[Keys.TILE_RANDOM] ?: false,
            p[Keys.AVATAR_PATH], p[Keys.SFX_ON] ?: true,
        )
    }

    suspend fun saveSfxOn(on: Boolean) { context.dataStore.edit { it[Keys.SFX_ON] = on } }

    /** Sets or clears (null) the local avatar-file path. */
    suspend fun saveAvatarPath(path: String?) {
        // A null path removes the key, so load() reports no avatar rather than a stale path.
        context.dataStore.edit { if (path != null) it[Keys.AVATAR_PATH] = path else it.remove(Keys.AVATAR_PATH) }
    }

    suspend fun saveTileSkin(skin: String) { context.dataStore.edit { it[Keys.TILE_SKIN] = skin } }

    suspend fun saveTileColor(color: Int) { context.dataStore.edit { it[Keys.TILE_COLOR] = color } }

    suspend fun saveTileRandom(on: Boolean) { context.dataStore.edit { it[Keys.TILE_RANDOM] = on } }

    /** Records when the home tip was last shown. */
    suspend fun saveTipShown(ts: Long) { context.dataStore.edit { it[Keys.LAST_TIP_AT] = ts } }

    /** Caches a finished round's summary; a null record clears the stored one. */
    suspend fun saveLastGame(score: Int, record: String?, rotates: Int, mirrors: Int, stashes: Int) {
        context.dataStore.edit {
            it[Keys.LAST_SCORE] = score
            // Removing the key stops an earlier round's record from being shown next to this
            // round's score.
            if (record != null) it[Keys.LAST_RECORD] = record else it.remove(Keys.LAST_RECORD)
            it[Keys.LAST_ROTATES] = rotates
            it[Keys.LAST_MIRRORS] = mirrors
            it[Keys.LAST_STASHES] = stashes
        }
    }

    /** Returns the remote identity, or null when any part of it is missing. */
    suspend fun loadCompetition(): CompIdentity? {
        val p = context.dataStore.data.first()
        // All three keys must be present; a partial identity, such as an alias saved without a
        // token, reads as absent.
        val token = p[Keys.COMP_TOKEN] ?: return null
        val id = p[Keys.COMP_PLAYER_ID] ?: return null
        val alias = p[Keys.COMP_ALIAS] ?: return null
        return CompIdentity(id, alias, token)
    }

    /** Persists the identity in one edit (token + id + alias together). */
    suspend fun saveCompetition(id: CompIdentity) {
        context.dataStore.edit {
            it[Keys.COMP_TOKEN] = id.token
            it[Keys.COMP_PLAYER_ID] = id.playerId
            it[Keys.COMP_ALIAS] = id.alias
        }
    }

    /**
     * Only the alias changes here. If no token is stored, loadCompetition still returns null.
     */
    suspend fun saveCompAlias(alias: String) {
        context.dataStore.edit { it[Keys.COMP_ALIAS] = alias }
    }

    /** Drops the stored remote identity. */
    suspend fun clearCompetition() {
        context.dataStore.edit {
            it.remove(Keys.COMP_TOKEN)
            it.remove(Keys.COMP_PLAYER_ID)
            it.remove(Keys.COMP_ALIAS)
        }
    }

    /** Compares the score against the time-windowed bests (rolling them to a fresh window when
     *  a period has ticked over) and persists the winners. Returns the updated bests.
     *  Single edit so the period bests and the ATH land together. */
    suspend fun recordScore(score: Int): Stats {
        val t = tags()
        lateinit var result: Stats
        // Reading, rolling and writing all happen inside one edit transaction, so two concurrent
        // calls cannot lose a best. `result` is assigned inside the lambda, which edit runs before
        // it returns.
        context.dataStore.edit { e ->
            fun rolledBest(best: Preferences.Key<Int>, tag: Preferences.Key<Int>, now: Int) =
                if (e[tag] == now) (e[best] ?: 0) else 0 // rolled value = stored only if tag matches
            // A stale tag means a new period has started, so the old best counts as 0 and the
            // score alone sets it. Example: a stored day best of 900 under yesterday's tag, then a
            // score of 300, gives a day best of 300.
            val day = maxOf(rolledBest(Keys.DAY_BEST, Keys.DAY_TAG, t.day), score)
            val week = maxOf(rolledBest(Keys.WEEK_BEST, Keys.WEEK_TAG, t.week), score)
            val month = maxOf(rolledBest(Keys.MONTH_BEST, Keys.MONTH_TAG, t.month), score)
            val year = maxOf(rolledBest(Keys.YEAR_BEST, Keys.YEAR_TAG, t.year), score)
            val ath = maxOf(e[Keys.ATH] ?: 0, score)
            e[Keys.DAY_BEST] = day; e[Keys.DAY_TAG] = t.day
            e[Keys.WEEK_BEST] = week; e[Keys.WEEK_TAG] = t.week
            e[Keys.MONTH_BEST] = month; e[Keys.MONTH_TAG] = t.month
            e[Keys.YEAR_BEST] = year; e[Keys.YEAR_TAG] = t.year
            e[Keys.ATH] = ath
            result = Stats(ath, day, week, month, year)
        }
        return result
    }

    suspend fun saveName(name: String) {
        context.dataStore.edit { it[Keys.PLAYER_NAME] = name }
    }

    suspend fun saveScorePos(x: Float, y: Float) {
        context.dataStore.edit {
            it[Keys.SCORE_X] = x
            it[Keys.SCORE_Y] = y
        }
    }

    private fun newPlayerId(): String {
        // Self-generated identifier: "p_" followed by 12 random hex digits.
        val rng = Random(System.nanoTime())
        // Each nextInt(16) yields one lowercase hex digit, so the id is always 14 characters long,
        // "p_" included.
        return "p_" + (0 until 12).joinToString("") { rng.nextInt(16).toString(16) }
    }

    /**
     * Takes the id's last four hex digits, so "p_0a1b2c3d4e5f" gives "Player-4E5F".
     */
    private fun defaultName(id: String) = "Player-" + id.takeLast(4).uppercase()
}
