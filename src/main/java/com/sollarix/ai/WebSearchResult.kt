/*
 * Immutable title, snippet and URL triple; every field is non-null and required.
 */
package com.sollarix.ai

data class WebSearchResult(
    val title: String,
    val snippet: String,
    val url: String
)
