package com.sollarix.ai

/** A tag match in the text: its start and end offsets and the decoded call. */
internal data class ParseHit(val start: Int, val end: Int, val call: AiTools.Call)
