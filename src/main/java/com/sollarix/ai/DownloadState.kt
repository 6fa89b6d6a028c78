/*
 * State of the update APK download on the updates screen: nothing yet, bytes arriving, a verified
 * file ready to install, or a failure the user can retry.
 */
package com.sollarix.ai

import java.io.File

sealed class DownloadState {
    data object Idle : DownloadState()
    // A total of 0 or less means the size is unknown and the bar is indeterminate.
    data class Progress(val bytes: Long, val total: Long) : DownloadState()
    data class Ready(val file: File) : DownloadState()
    data object Failed : DownloadState()
}
