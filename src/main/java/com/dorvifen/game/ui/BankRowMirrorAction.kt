/*
 * Wraps a call to viewModel.mirror with Source.BANK and index i as a no-argument callback.
 */
package com.dorvifen.game.ui

import com.dorvifen.game.vm.GameViewModel
import com.dorvifen.game.vm.Source

class BankRowMirrorAction(
    private val viewModel: GameViewModel,
    private val i: Int
) : () -> Unit {
    override fun invoke() {
        viewModel.mirror(Source.BANK, i)
    }
}
