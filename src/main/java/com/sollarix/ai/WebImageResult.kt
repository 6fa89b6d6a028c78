/*
 * Pairs an image URL with its source page URL; thumbnail defaults to null.
 */
package com.sollarix.ai

data class WebImageResult(
    val title: String,
    val imageUrl: String,
    val sourceUrl: String,
    val thumbnail: String? = null
)
