/*
 * Runs the first-run setup flow. It applies the saved theme and checks whether setup is already
 * complete; if so it forwards straight to MainActivity, and otherwise it shows SetupScreen inside
 * a Compose scaffold. On completion the callback writes the non-blank entered keys, then the
 * selected provider's key unless that provider is ChatGPT or the key is blank, and then the
 * provider choice. A restored backup has already written everything. Every exit goes through
 * startMainActivity, so setup never stays beneath MainActivity.
 */
package com.sollarix.ai

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import com.sollarix.ai.ui.theme.AIChatTheme

class SetupActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val settingsManager = SettingsManager(this)
        // Apply the theme style from settings.
        setTheme(settingsManager.activityThemeStyle())

        // If setup is already complete, go directly to MainActivity
        if (settingsManager.isSetupComplete()) {
            // Returning here skips setContent entirely; startMainActivity has already called
            // finish.
            startMainActivity()
            return
        }

        setContent {
            AIChatTheme(settingsManager.themeMode) {
                Scaffold { innerPadding ->
                    SetupScreen(
                        settingsManager = settingsManager,
                        onComplete = { apiKey, selectedProvider, allKeys ->
                            // Store all entered keys
                            for ((provider, key) in allKeys) {
                                // Blank entries are never passed to setApiKey, so an empty field
                                // writes nothing for that provider.
                                if (key.isNotBlank()) {
                                    settingsManager.setApiKey(provider, key.trim())
                                }
                            }

                            // Store the key for the selected provider, except for ChatGPT
                            if (selectedProvider != "ChatGPT" && apiKey.isNotBlank()) {
                                // This runs after the loop, so for the selected provider apiKey
                                // replaces any value from allKeys; a blank apiKey writes nothing.
                                settingsManager.setApiKey(selectedProvider, apiKey)
                            }

                            // Save the selected provider
                            settingsManager.selectedProvider = selectedProvider

                            // Start main activity
                            startMainActivity()
                        },
                        onRestoreComplete = {
                            // A restore without keys saves no provider; saving the current one
                            // marks setup as done, so MainActivity does not send the user back.
                            settingsManager.selectedProvider = settingsManager.selectedProvider
                            startMainActivity()
                        },
                        modifier = Modifier.padding(innerPadding)
                    )
                }
            }
        }
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // overrideActivityTransition exists only from API 34, so older devices use the deprecated
        // call below.
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
        } else {
            // Deprecated in API 34+, replaced by overrideActivityTransition
            @Suppress("DEPRECATION")
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        // Finishing removes setup from the back stack, so Back from MainActivity does not return
        // here.
        finish()
    }
}
