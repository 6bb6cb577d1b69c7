/*
 * Confirm callback that passes the text state's current value to onConfirm.
 */
package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState

private class RenameDialogConfirm(
    private val onConfirm: (String) -> Unit,
    private val text: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        onConfirm(text.value)
    }
}
