/*
 * Closed set of update-check outcomes, of which only Ready carries an AppUpdateConfig.
 */
package com.sollarix.ai

/** State of the app update check. */
sealed class UpdateState {
    data object Checking : UpdateState()
    data object Unpublished : UpdateState()
    data class Ready(val config: AppUpdateConfig) : UpdateState()
    data object Failed : UpdateState()
}
