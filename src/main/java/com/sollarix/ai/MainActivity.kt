/*
 * Entry screen that shows the splash, applies the saved theme and starts a background update
 * check. Unless first-run setup is unfinished, it then builds the chat view model and the Compose
 * chat UI. A setup redirect finishes this activity early and leaves the view model unset, which
 * onResume checks for before refreshing models.
 */
package com.sollarix.ai

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.sollarix.ai.ui.theme.AIChatTheme

import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var viewModel: ChatViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate for the splash handoff to work.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        val sm = SettingsManager(this)

        // The stored theme style is applied before any content is set, so the window uses it.
        setTheme(sm.activityThemeStyle())

        // Check for updates in background
        lifecycleScope.launch {
            // The check runs in lifecycleScope, so it is cancelled when this activity is
            // destroyed.
            UpdateChecker.checkInBackground(this@MainActivity, this)
        }

        // Returning here skips view model creation and setContent entirely.
        if (!sm.isSetupComplete()) {
            // Launch Setup instead
            val intent = Intent(this, SetupActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        // Initialize viewmodel
        val factory = ChatViewModelFactory(application, sm)
        // ViewModelProvider returns the same ChatViewModel across configuration changes, and the
        // factory is used only when one must be created.
        viewModel = ViewModelProvider(this, factory).get(ChatViewModel::class.java)

        enableEdgeToEdge()
        setContent {
            AIChatTheme(themeMode = sm.themeMode) {
                // remember keeps one lambda instance across recompositions, so ChatScreen receives
                // a stable callback.
                val onNavigateToSettings = remember {
                    {
                        val intent = Intent(this, SettingsActivity::class.java)
                        startActivity(intent)

                        // Apply seamless no-slide transition with fade-out
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            overrideActivityTransition(
                                Activity.OVERRIDE_TRANSITION_OPEN,
                                android.R.anim.fade_in,
                                android.R.anim.fade_out
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    }
                }
                ChatScreen(
                    viewModel = viewModel,
                    settingsManager = sm,
                    onNavigateToSettings = onNavigateToSettings
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reading an unset lateinit throws, and viewModel stays unset when onCreate redirected to
        // setup. Otherwise the model list is fetched again each time the activity resumes, such as
        // on return from settings.
        if (::viewModel.isInitialized) {
            viewModel.fetchModels()
        }
    }
}
