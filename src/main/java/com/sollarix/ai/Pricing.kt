/*
 * Data class that holds four pricing fields, each stored as a string.
 */
package com.sollarix.ai

data class Pricing(
    val prompt: String,
    val completion: String,
    val request: String,
    val image: String
)
