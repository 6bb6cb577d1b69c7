/*
 * Checks under Robolectric that MainActivity first shows "Blocks" and, after pastSplash(), a
 * screen offering Profile and Competition.
 */
package com.dorvifen.game

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>().also { clearStore() }

    @Test
    fun splashGivesWayToStartScreen() {
        // Asserted before pastSplash(), while the splash is still up.
        compose.onNodeWithText("Blocks").assertExists()
        compose.pastSplash()
        compose.onNodeWithText("Profile").assertExists()
        compose.onNodeWithText("Competition").assertExists()
    }
}
