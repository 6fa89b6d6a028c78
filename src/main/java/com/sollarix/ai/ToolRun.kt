package com.sollarix.ai

import com.google.gson.JsonArray
import com.google.gson.JsonObject

// Record of one tool run.

data class ToolRun(
    val name: String,
    val label: String = "",
    val ok: Boolean = true,
    val path: String? = null,
    val callId: String? = null,
    val arguments: String? = null,
    val result: String? = null,
    val state: String? = null,
    // Opaque provider sidecar.
    val extraContent: JsonObject? = null,
    val exchangeId: String? = null,
    val assistantContent: String? = null,
    val assistantReasoning: String? = null,
    val responseItems: JsonArray? = null,
)
