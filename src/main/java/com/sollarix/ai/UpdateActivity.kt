/*
 * Hosts the updates screen. One SettingsManager is read in onCreate for both the activity theme
 * style and the Compose theme mode, and the screen's back callback finishes the activity.
 */
package com.sollarix.ai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.sollarix.ai.ui.theme.AIChatTheme

class UpdateActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val settings = SettingsManager(this)
        setTheme(settings.activityThemeStyle())
        setContent {
            AIChatTheme(settings.themeMode) {
                UpdatesScreen(settings = settings, onBack = { finish() })
            }
        }
    }
}
