/*
 * Draws a provider's logo from its ic_provider_* drawable; custom and unknown providers share the
 * generic one, and ChatGPT uses OpenAI's.
 */
package com.sollarix.ai

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

@Composable
fun ProviderIcon(name: String, modifier: Modifier = Modifier) {
    val icon = when (name) {
        "OpenAI", "ChatGPT" -> R.drawable.ic_provider_openai
        "Claude" -> R.drawable.ic_provider_claude
        "Gemini" -> R.drawable.ic_provider_gemini
        "Grok" -> R.drawable.ic_provider_grok
        "Groq" -> R.drawable.ic_provider_groq
        "Mistral" -> R.drawable.ic_provider_mistral
        "DeepSeek" -> R.drawable.ic_provider_deepseek
        "NVIDIA" -> R.drawable.ic_provider_nvidia
        "OpenRouter" -> R.drawable.ic_provider_openrouter
        else -> R.drawable.ic_provider_custom
    }
    // The name is always shown beside the icon, so the icon itself is decorative.
    Image(painterResource(icon), contentDescription = null, modifier = modifier)
}
