/*
 * When disposed, detaches the stored observer from the owner's lifecycle, ending the lifecycle
 * callbacks registered by the matching DisposableEffect.
 */
package com.sollarix.ai

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ToolWorkspaceRowObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
