/*
 * Hands an authorize URL to an app handling VIEW intents.
 */
package com.sollarix.ai

import android.content.Intent
import android.net.Uri
import okhttp3.HttpUrl

/**
 * Opens `url` with a `VIEW` intent. `FLAG_ACTIVITY_NEW_TASK` lets
 * [ChatGptAuth]'s context start the activity in a new task.
 */
internal fun ChatGptAuth.openAuthorizeUrl(url: HttpUrl) {
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
