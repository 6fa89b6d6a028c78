/*
 * Shows ToolFilesScreen in a standalone activity and optionally opens the file whose relative path
 * arrives in EXTRA_FILE. Pressing back finishes the activity.
 */
package com.sollarix.ai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.sollarix.ai.ui.theme.AIChatTheme

/** Standalone activity for managing files. */
class ToolFilesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val settings = SettingsManager(this)
        // The window theme comes from the same settings as the Compose theme and is set before
        // setContent.
        setTheme(settings.activityThemeStyle())
        val startFile = intent.getStringExtra(EXTRA_FILE)
        setContent {
            AIChatTheme(themeMode = settings.themeMode) {
                ToolFilesScreen(initialFile = startFile, onBack = { finish() })
            }
        }
    }

    companion object {
        const val EXTRA_FILE = "extra_file"
    }
}
