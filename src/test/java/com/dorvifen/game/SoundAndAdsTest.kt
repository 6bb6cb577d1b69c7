/*
 * Runs MainActivity under Robolectric to check the sound files written to the cache, their
 * playback through SoundFx, and the ad banner once consent allows requests. Playback is watched
 * through Robolectric's shadow of SoundFx's private SoundPool, which is reached by reflection. The
 * banner is found by walking the activity's View tree.
 */
package com.dorvifen.game

import android.media.SoundPool
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.dorvifen.game.audio.Sfx
import com.dorvifen.game.audio.SoundFx
import com.dorvifen.game.ui.AdsConsent
import com.dorvifen.game.vm.GameViewModel
import com.dorvifen.game.vm.Source
import com.google.android.gms.ads.AdView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoundAndAdsTest {
    // SoundFx is set up once per process: release it so this launch renders into this test's cache.
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>().also { clearStore(); SoundFx.release() }

    private val vm get() = ViewModelProvider(compose.activity)[GameViewModel::class.java]

    @Test
    fun soundsAreRenderedAndFollowTheSetting() {
        val dir = File(app.cacheDir, "sfx")
        val files = Sfx.entries.map { File(dir, "v1_${it.name.lowercase()}.wav") }
        // Waits until one file exists for each Sfx entry and the profile has an id.
        compose.waitFor { files.all { it.exists() } && vm.profile.id.isNotEmpty() }
        for (f in files) {
            val h = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals("RIFF", String(f.readBytes(), 0, 4))
            assertEquals("WAVE", String(f.readBytes(), 8, 4))
            assertEquals(1, h.getShort(20).toInt())      // PCM
            assertEquals(1, h.getShort(22).toInt())      // mono
            assertEquals(16, h.getShort(34).toInt())     // 16-bit
            // The WAV data size must equal the file length minus the standard 44-byte header, so
            // the samples run to the end of the file.
            assertEquals(f.length() - 44, h.getInt(40).toLong())
        }
        // pool is private, so it is read by reflection to reach its shadow.
        val pool = SoundFx::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(SoundFx) as SoundPool
        val place = files[Sfx.PLACE.ordinal].absolutePath
        // runOnIdle returns place's result. The three tray pieces go to rows 0, 3 and 6 of column
        // 0.
        assertTrue(compose.runOnIdle { vm.place(Source.TRAY, 0, 0, 0) })
        assertFalse("nothing plays before the sound has loaded", shadowOf(pool).wasPathPlayed(place))
        // Marks the file as loaded in the shadow, after which a place has to play it.
        shadowOf(pool).notifyPathLoaded(place, true)
        assertTrue(compose.runOnIdle { vm.place(Source.TRAY, 1, 3, 0) })
        assertTrue(shadowOf(pool).wasPathPlayed(place))

        // Clears the record, so only plays after the setting change count.
        shadowOf(pool).clearPlayed()
        assertTrue(compose.runOnIdle { vm.enableSfx(false); vm.place(Source.TRAY, 2, 6, 0) })
        assertFalse(shadowOf(pool).wasPathPlayed(place))
    }

    @Test
    fun consentAllowsAdsAndTheGameScreenShowsTheBanner() {
        compose.pastSplash()
        compose.waitFor { AdsConsent.canRequestAds }
        compose.onNodeWithText("New Game").performClick()
        compose.onNodeWithText("Play").performClick()   // a fresh install shows the tip first
        compose.mainClock.advanceTimeBy(3_000)
        // The banner is an Android View, not a Compose node, so it is searched for in the decor
        // View tree.
        compose.waitFor { findAdView(compose.activity.window.decorView) != null }
        assertTrue(compose.onAllNodesWithText("Ad").fetchSemanticsNodes().isEmpty())
    }

    /**
     * Walks the children depth-first, in order, and returns the first AdView found or null.
     */
    private fun findAdView(v: View): AdView? = when (v) {
        is AdView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findAdView(v.getChildAt(it)) }
        else -> null
    }
}
