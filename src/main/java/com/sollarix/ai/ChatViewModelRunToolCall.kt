/*
 * Tool names known to McpClient must pass requireToolEnabled and then run on the configured
 * endpoints. Any other name is decoded as a native tool.
 */
package com.sollarix.ai

// Dispatches a single tool call to the MCP client or the native tools, routed by name.
internal suspend fun ChatViewModel.runToolCall(call: StreamToolCall): AiTools.Run {
    val name = call.function?.name ?: ""
    if (name in McpClient.names) {
        settingsManager.requireToolEnabled(name)
        return McpClient.execute(settingsManager.mcpEndpoints, call)
    }
    return AiTools.execute(NativeTools.decode(call), toolScope)
}
