/*
 * Callback that asks the view model to mirror the tray entry at the stored index.
 */
package com.dorvifen.game.ui

import com.dorvifen.game.vm.GameViewModel
import com.dorvifen.game.vm.Source

class TrayMirrorAction(
    private val viewModel: GameViewModel,
    private val index: Int,
) : Function0<Unit> {
    override fun invoke() = viewModel.mirror(Source.TRAY, index)
}
