/*
 * Lets ViewModelProvider build a ChatViewModel from the application and settings manager. create
 * ignores modelClass and always returns a ChatViewModel cast to T.
 */
package com.sollarix.ai

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ChatViewModelFactory(
        private val application: Application,
        private val settingsManager: SettingsManager
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChatViewModel(application, settingsManager) as T
}
