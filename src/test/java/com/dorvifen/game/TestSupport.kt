/*
 * Shared helpers for the Robolectric tests. They reach the app's single DataStore by reflection,
 * edit it from a side thread while turning the main looper, and wait on the view model's private
 * loaded flag or on Compose nodes. Each wait turns the paused main looper by hand, because work
 * posted there runs only when a test idles it. Tests call clearStore before the app starts,
 * awaitLoaded or pastSplash after it starts, and settleStore before they close it or read back
 * what it saved.
 */
package com.dorvifen.game

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dorvifen.game.vm.GameViewModel
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/**
 * Looked up on every read, so it always gives the application of the test now running.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** The app's one DataStore (GameStore's file-level property), which lives as long as the JVM. */
@Suppress("UNCHECKED_CAST")
val appStore: DataStore<Preferences>
    get() = Class.forName("com.dorvifen.game.data.GameStoreKt")
        .getMethod("access\$getDataStore", Context::class.java).invoke(null, app) as DataStore<Preferences>

/**
 * Edits the app's DataStore directly, turning the main looper meanwhile: DataStore runs an edit in
 * its caller's context (the view model's main thread), so a write still waiting there would block
 * this one, and every later test with it.
 */
fun editStore(block: (MutablePreferences) -> Unit) {
    // The edit gets a thread of its own so that this thread stays free to turn the looper;
    // runBlocking inside it waits until the edit is written.
    val edit = thread { runBlocking { appStore.edit { block(it) } } }
    // There is no time limit: the loop ends only when the edit thread does, polling every 5 ms.
    while (edit.isAlive) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
}

/** Robolectric runs every test in one JVM: each test that starts the app empties the store first, as on a fresh install. */
fun clearStore() = editStore { it.clear() }

/** Lets every write asked of the store so far finish. */
fun settleStore() = editStore {}

/** Turns the main looper until the view model has read the store (its private flag: nothing it shows tells this). */
fun GameViewModel.awaitLoaded(): GameViewModel = apply {
    // Read by reflection and made accessible, since the flag is private.
    val loaded = GameViewModel::class.java.getDeclaredField("loaded").apply { isAccessible = true }
    // After 10 s the loop stops without failing, and the caller goes on with whatever the view
    // model holds by then.
    val until = System.currentTimeMillis() + 10_000
    while (!loaded.getBoolean(this) && System.currentTimeMillis() < until) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
}

/** Waits in real time, running what background work hands back to the main looper (waitUntil alone doesn't). */
fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { ShadowLooper.idleMainLooper(); condition() }

/** Waits until [text] shows. */
fun ComposeTestRule.waitForText(text: String) = waitFor { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Lets the splash pass, then waits for the start screen. */
fun ComposeTestRule.pastSplash() {
    // Moves the paused test clock 2 s, past the splash, and only then waits in real time for the
    // start screen's button.
    mainClock.advanceTimeBy(2_000)
    waitForText("New Game")
}
