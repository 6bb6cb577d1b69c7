/*
 * Callback that asks the view model to rotate the tray entry at the stored index.
 */
package com.dorvifen.game.ui

import com.dorvifen.game.vm.GameViewModel
import com.dorvifen.game.vm.Source

class TrayRotateAction(
    private val viewModel: GameViewModel,
    private val index: Int,
) : Function0<Unit> {
    override fun invoke() = viewModel.rotate(Source.TRAY, index)
}
