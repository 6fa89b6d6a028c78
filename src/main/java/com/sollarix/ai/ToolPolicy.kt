/*
 * Gates tool calls on three checks: the master switch must be on, the name must be known to
 * AiTools or McpClient, and no alias of it may be in the caller's disabled set. Shell/exec and
 * read/cat each count as one tool, so disabling either name blocks both. setEnabled adds or
 * removes the whole alias group and returns a new set, leaving the passed one unchanged.
 */
package com.sollarix.ai

/**
 * Decides which native tools exist and which the user has switched off.
 */
object ToolPolicy {
    /**
     * Every tool the user can switch off. `cat` and `exec` are left out: they are
     * the same tools as `read` and `shell` (see [aliases]).
     */
    val choices: List<String> get() = AiTools.names.filterNot { it == "cat" || it == "exec" } + McpClient.names

    /**
     * Names that are the same tool under two names, so all are (de)activated as a unit.
     */
    fun aliases(name: String): Set<String> = when (name) {
        "exec", "shell" -> setOf("shell", "exec")
        "cat", "read" -> setOf("read", "cat")
        else -> setOf(name)
    }

    /**
     * Whether [name] may run right now: the master [enabled] switch is on, the
     * tool exists at all, and neither it nor any of its [aliases] is among the
     * [disabled]. Unknown tool names are refused.
     */
    fun isAllowed(name: String, enabled: Boolean, disabled: Set<String>): Boolean =
        enabled && (name in AiTools.names || name in McpClient.names) && aliases(name).none { it in disabled }

    /** Throws [IllegalArgumentException] if [name] may not run. */
    fun requireAllowed(name: String, enabled: Boolean, disabled: Set<String>) {
        // The message is built only on failure: with enabled true and disabled containing "shell",
        // a call for "exec" throws here.
        require(isAllowed(name, enabled, disabled)) {
            "This tool is disabled in the user's settings: $name"
        }
    }

    /** Enables or disables [name] (and its [aliases]) in [disabled], returning the new set. */
    fun setEnabled(disabled: Set<String>, name: String, enabled: Boolean): Set<String> =
        if (enabled) disabled - aliases(name) else disabled + aliases(name)
}
