/*
 * Keeps each conversation as one JSON file, filesDir/conversations/<id>.json. Writes go through a
 * temporary file and a rename so a crash never leaves half a conversation. The chat view model and
 * BackupManager both read and write through this store.
 */
package com.sollarix.ai

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File

class ConversationStore(context: Context) {
    private val dir = File(context.filesDir, "conversations")
    private val gson = Gson()

    private fun file(id: String): File {
        ConversationIds.requireValid(id)
        return File(dir, "$id.json")
    }

    /** Every stored conversation, newest first; unreadable files are skipped. */
    fun listConversations(): List<Conversation> =
        (dir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { read(it) }
            .sortedByDescending { it.timestamp }

    fun loadConversation(id: String): Conversation? =
        if (!ConversationIds.isValid(id)) null else read(file(id))

    fun saveConversation(conversation: Conversation) {
        val target = file(conversation.id)
        dir.mkdirs()
        val temp = File(dir, "${conversation.id}.json.tmp")
        temp.writeText(gson.toJson(conversation))
        if (!temp.renameTo(target)) {
            // Some file systems refuse to rename over an existing file.
            target.delete()
            check(temp.renameTo(target)) { "Could not save conversation" }
        }
    }

    fun deleteConversation(id: String) {
        if (ConversationIds.isValid(id)) file(id).delete()
    }

    fun deleteAll() {
        dir.listFiles()?.forEach { it.delete() }
    }

    private fun read(f: File): Conversation? =
        try {
            if (!f.isFile) null
            else gson.fromJson(f.readText(), Conversation::class.java)
                ?.takeIf { ConversationIds.isValid(it.id) && f.name == "${it.id}.json" }
                // Gson leaves absent fields null; a file without messages still loads.
                ?.let { it.copy(messages = it.messages.orEmpty(), title = it.title.orEmpty()) }
        } catch (e: Exception) {
            Log.w("ConversationStore", "Skipping unreadable ${f.name}", e)
            null
        }
}
