package com.sollarix.ai

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class ChatGptReturnActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A path, any other query parameter, or a repeated ticket yields null.
        val ticket = intent.data
            ?.takeIf { it.scheme == "aichat" && it.host == "auth-return" && it.path.isNullOrEmpty() }
            ?.takeIf { it.queryParameterNames == setOf("ticket") && it.getQueryParameters("ticket").size == 1 }
            ?.getQueryParameter("ticket")
        val target = ticket?.let { ChatGptAuth.get(this).browserReturn.consume(it) }
        if (target != null) {
            val destination = if (target == ChatGptBrowserReturn.Target.SETUP) {
                SetupActivity::class.java
            } else {
                SettingsActivity::class.java
            }
            // Reorder-to-front and single-top reuse an existing screen instead of stacking a new
            // copy.
            startActivity(Intent(this, destination).addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ))
        }
        finish()
    }
}
