/*
 * The app's Application class (named in the manifest). It starts the in-app log capture and puts
 * a crash hook in front of the default uncaught-exception handler, so a crash is written to the
 * app log before the platform handles it as usual.
 */
package com.sollarix.ai

import android.app.Application

class AIChatApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLogger.start(this)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            AppLogger.recordCrash(thread, throwable)
            // Passing the crash on keeps the normal behaviour (crash dialog, process exit).
            previous?.uncaughtException(thread, throwable)
        }
    }
}
