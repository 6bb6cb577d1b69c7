/*
 * Hosts the app's single activity. Before composing, it starts ad consent gathering and sound
 * setup, then renders a themed surface that switches among splash, start and game screens. The
 * switch is driven by a remembered screen state. One GameViewModel is shared by SyncBlockSkin, the
 * start screen and the game screen; start leads to game, and back returns to start.
 */
package com.dorvifen.game

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dorvifen.game.audio.SoundFx
import com.dorvifen.game.ui.AdsConsent
import com.dorvifen.game.ui.GameScreen
import com.dorvifen.game.ui.SyncBlockSkin
import com.dorvifen.game.ui.SplashScreen
import com.dorvifen.game.ui.StartScreen
import com.dorvifen.game.ui.theme.TilePuzTheme
import com.dorvifen.game.vm.GameViewModel
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * The viewModels delegate scopes the model to the activity, so all screens share one instance
     * and it outlives configuration changes.
     */
    private val viewModel: GameViewModel by viewModels { GameViewModel.factory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdsConsent.gather(this)
        SoundFx.init(this)
        setContent {
            TilePuzTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    SyncBlockSkin(viewModel)
                    // Held with remember, so recreating the activity restarts at SPLASH.
                    var screen by remember { mutableStateOf(Screen.SPLASH) }
                    // Show the splash briefly, then move to the start screen
                    LaunchedEffect(Unit) {
                        // Keyed on Unit, so this runs once while the composition lives: 1300 ms
                        // later the state flips to START.
                        delay(1300)
                        screen = Screen.START
                    }
                    // Duration follows the current target: 1000 ms when entering GAME, 450 ms for
                    // other switches.
                    Crossfade(
                        targetState = screen,
                        animationSpec = tween(if (screen == Screen.GAME) 1000 else 450),
                        label = "screen",
                    ) { s ->
                        when (s) {
                            Screen.SPLASH -> SplashScreen()
                            // Continue keeps the model's state, while new game calls newGame
                            // before switching.
                            Screen.START -> StartScreen(
                                viewModel = viewModel,
                                onContinue = { screen = Screen.GAME },
                                onNewGame = { viewModel.newGame(); screen = Screen.GAME },
                            )
                            Screen.GAME -> GameScreen(viewModel, onBack = { screen = Screen.START })
                        }
                    }
                }
            }
        }
    }
}

private enum class Screen { SPLASH, START, GAME }
