/*
 * Ends a Compose DisposableEffect by cancelling the job held in the shared state; nothing happens
 * when that state is null.
 */
package com.sollarix.ai

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class JobDisposable(
    private val downloadJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        downloadJob.value?.cancel()
    }
}
