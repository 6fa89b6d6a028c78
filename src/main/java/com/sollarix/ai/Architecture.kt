/*
 * Holds three optional strings, each null by default, with value-based equality from the data
 * class.
 */
package com.sollarix.ai

data class Architecture(
    val modality: String? = null,
    val tokenizer: String? = null,
    val instruct_type: String? = null
)
