/*
 * Tests the profile screen through MainActivity on a fixed phone-sized screen: the name, the tile
 * skin and colour, sound, a random colour for each game, and the avatar photo. Each test empties
 * the store while the rule is built, waits past the splash until the saved name has loaded, and
 * then opens Profile. Controls with no text of their own are reached by tapping at fixed dp
 * offsets from text nearby, so those offsets follow the screen's layout. The restart test waits
 * until the last setting is on disk, then recreates the activity with a fresh view model that
 * reads everything back.
 */
package com.dorvifen.game.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.lifecycle.ViewModelProvider
import com.dorvifen.game.MainActivity
import com.dorvifen.game.app
import com.dorvifen.game.appStore
import com.dorvifen.game.clearStore
import com.dorvifen.game.pastSplash
import com.dorvifen.game.vm.GameViewModel
import com.dorvifen.game.waitFor
import com.dorvifen.game.waitForText
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // the profile does not scroll: a phone-sized screen
class ProfileScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>().also { clearStore() }
    /**
     * Looked up again on each use, so after recreate it gives the new activity's view model.
     */
    private val vm get() = ViewModelProvider(compose.activity)[GameViewModel::class.java]

    /** Start screen → Profile, once the saved settings are loaded. */
    private fun openProfile() {
        compose.pastSplash()
        // A non-empty name shows that the store has been read.
        compose.waitFor { vm.profile.name.isNotEmpty() }
        compose.onNodeWithText("Profile").performClick()
        compose.waitForText("SOUND")
    }

    /** Taps the hue slider 30% along: it lies 10 dp under the random-colour toggle, 40 dp tall. */
    private fun pickColour() {
        val toggle = compose.onNodeWithText("🎲  Random each game").fetchSemanticsNode().boundsInRoot
        // 30 dp is the 10 dp gap plus half of the 40 dp slider, which is the slider's middle.
        val y = toggle.bottom + with(compose.density) { 30.dp.toPx() }
        compose.onRoot().performTouchInput { click(Offset(width * 0.3f, y)) }
    }

    /** The stored sound setting, read without a write (GameStore.load writes back what it read). */
    private fun storedSfxOn() = runBlocking {
        // The key is missing, and this gives null, until the setting has been written.
        appStore.data.first()[booleanPreferencesKey("sfx_on")]
    }

    @Test
    fun settingsSurviveARestart() {
        openProfile()
        val name = compose.onNode(hasSetTextAction())
        // The field trims leading spaces and keeps 20 characters, so the padded 26-character text
        // becomes its first 20 characters after the spaces.
        name.performTextReplacement("  Ada Lovelace of Byron Hall ")
        // A blank replacement leaves the last name in place, as the assertion shows.
        name.performTextReplacement("  ")
        assertEquals("Ada Lovelace of Byro", vm.profile.name)
        compose.onNodeWithText("Stone").performClick()
        pickColour()
        val colour = vm.tileColor
        assertNotEquals(0xFFA94E39.toInt(), colour)
        // Switching sound off is the last write, and the label changes to the silent one.
        compose.onNodeWithText("🔊  Effects on").performClick()
        compose.waitForText("🔇  Silent")

        // The writes are done in order, each edit on the main looper (the view model's scope);
        // once the last is stored, a new activity with a new view model reads them all back.
        compose.waitFor { storedSfxOn() == false }
        // Emptied first, so the recreated activity gets a fresh view model as after a restart.
        compose.activity.viewModelStore.clear()
        // The recreated activity starts with an empty view model store, so its view model reads
        // every setting back from DataStore.
        compose.activityRule.scenario.recreate()
        openProfile()
        compose.onNodeWithText("Ada Lovelace of Byro").assertExists()
        compose.onNodeWithText("🔇  Silent").assertExists()
        assertFalse(vm.sfxOn)
        assertEquals("stone", vm.tileSkin)
        // The colour int comes back exactly as it was stored.
        assertEquals(colour, vm.tileColor)
    }

    @Test
    fun randomColourRollsPerGameUntilAColourIsPicked() {
        openProfile()
        val start = vm.tileColor
        // Switching random on rolls a new colour straight away.
        compose.onNodeWithText("🎲  Random each game").performClick()
        assertTrue(vm.tileRandomColor)
        val rolled = vm.tileColor
        assertNotEquals(start, rolled)
        // While random is on, each new game rolls again.
        compose.runOnIdle { vm.newGame() }
        assertNotEquals(rolled, vm.tileColor)
        // Picking a hue switches random off, so the next game keeps that colour.
        pickColour()
        assertFalse(vm.tileRandomColor)
        val picked = vm.tileColor
        compose.runOnIdle { vm.newGame() }
        assertEquals(picked, vm.tileColor)
    }

    @Test
    fun avatarPhotoIsCroppedInAndRemoved() {
        openProfile()
        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use {
            // A blank 300 x 200 PNG, because only the flow through the picker and the crop dialog
            // is checked here, not the pixels.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The 140 dp avatar sits 6 dp above the hint under it.
        val hint = compose.onNodeWithText("Tap the avatar to add a photo").fetchSemanticsNode().boundsInRoot
        // 76 dp up from the hint is the 6 dp gap plus half of the 140 dp avatar, the avatar's
        // centre.
        val y = hint.top - with(compose.density) { 76.dp.toPx() }
        compose.onRoot().performTouchInput { click(Offset(width / 2f, y)) }
        val shadow = shadowOf(compose.activity)
        // The tap starts the picker for a result; Robolectric records the request instead of
        // opening anything.
        val picker = shadow.nextStartedActivityForResult
        // Answers that request as if the photo file had been picked.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        compose.waitForText("Crop")
        // Crop writes the avatar file and sets avatarPath.
        compose.onNodeWithText("Crop").performClick()
        compose.waitForText("Remove photo")
        compose.onNodeWithContentDescription("Avatar").assertExists()
        assertTrue(File(vm.avatarPath!!).exists())
        compose.onNodeWithText("Remove photo").performClick()
        compose.waitForText("Tap the avatar to add a photo")
        // Removing the photo clears the path and brings the hint back.
        assertNull(vm.avatarPath)
    }
}
