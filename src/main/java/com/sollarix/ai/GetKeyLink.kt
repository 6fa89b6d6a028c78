/*
 * A small link under the key field that opens the provider's API-key page in the browser. It
 * draws nothing when the provider has no key page (custom providers), and a device without a
 * browser leaves the tap without effect instead of crashing.
 */
package com.sollarix.ai

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration

@Composable
fun GetKeyLink(provider: String, customProviders: List<Providers.Custom>) {
    val url = Providers.info(provider, customProviders).keyUrl
    if (url.isBlank()) return
    val context = LocalContext.current
    Text(
        text = stringResource(R.string.btn_get_api_key),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.primary,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier.clickable {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: ActivityNotFoundException) {
                // No browser installed: nothing to open.
            }
        },
    )
}
