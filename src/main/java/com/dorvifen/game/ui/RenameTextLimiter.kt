/*
 * Stores each new input in the text state, cut to its first 20 characters.
 */
package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState

private class RenameTextLimiter(
    private val text: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        text.value = value.take(20)
    }
}
