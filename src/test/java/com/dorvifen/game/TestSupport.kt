package com.dorvifen.game

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * The app's one DataStore lives as long as the JVM, and Robolectric runs every test in one JVM:
 * each test that starts the app empties it first, as on a fresh install.
 */
fun clearStore() = runBlocking {
    @Suppress("UNCHECKED_CAST")
    val store = Class.forName("com.dorvifen.game.data.GameStoreKt")
        .getMethod("access\$getDataStore", Context::class.java)
        .invoke(null, app) as DataStore<Preferences>
    store.edit { it.clear() }
    Unit
}

/** Waits (in real time, for DataStore and IO work) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Lets the splash pass, then waits for the start screen. */
fun ComposeTestRule.pastSplash() {
    mainClock.advanceTimeBy(2_000)
    waitForText("New Game")
}
