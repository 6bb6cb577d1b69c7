/*
 * Adapts a no-argument callback into a suspend function of a coroutine scope, ignoring the scope.
 */
package com.dorvifen.game.ui

import kotlinx.coroutines.CoroutineScope

/** Invokes the onCancel callback. */
class CancelCallback(
    private val onCancel: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = onCancel()
}
