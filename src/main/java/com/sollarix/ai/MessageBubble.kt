/*
 * One chat message as a bubble in the chosen bubble style: the user's text and attached image, or
 * the assistant's reply with its live status line, thoughts (shown on demand), tool runs and code
 * blocks, followed by the message actions (copy, share, edit, quote, retry). MessageItem places it
 * in the chat list; the fixed icons come from ChatScreenSingletons.
 */
package com.sollarix.ai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FormatQuote
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Renders one Message by choosing colors and shape through bubbleVisuals, rewriting reply image
 * paths, and stacking the attached image, thoughts, tool rows and reply text inside a single
 * Surface. Below that Surface it shows either the live status line or an action row. Reply text
 * passes through replyParts, which first cuts out fenced code and then markdown images from the
 * remaining runs, so ReplyText can draw each piece in its own way. Images load through
 * decodeImage, which reads the bounds first and then decodes with a power-of-two sample size. The
 * open/closed flags for thoughts and tool output are kept per composable with rememberSaveable, so
 * they survive configuration changes.
 */
@Composable
fun MessageBubble(
    message: Message,
    settingsManager: SettingsManager,
    isLastMessage: Boolean,
    loadingStatus: LoadingStatus?,
    activeToolName: String?,
    rateLimitRetryIn: Int,
    onRetry: (() -> Unit)?,
    onQuote: (String) -> Unit
) {
    val context = LocalContext.current
    // The role is compared with the exact string "user", so every other role, error replies
    // included, is drawn as assistant output.
    val user = message.role == "user"
    // The style setting, the sender side and the error flag together pick the color, content
    // color, border and shape used by the Surface below.
    val visuals = bubbleVisuals(settingsManager.bubbleStyle, user, message.isError)
    // Replies keep workspace image paths; displayText points them at existing local files.
    val text = if (user) message.content else ReplyImages.displayText(message.content, ToolFiles.root(context))
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalAlignment = if (user) Alignment.End else Alignment.Start
    ) {
        // A message with no text, image, reasoning or tool runs draws no bubble at all, so an
        // empty reply in progress shows only the status line. Reasoning counts here even when
        // showThinking is off.
        val hasBody = text.isNotBlank() || message.localImageUrl != null ||
            !message.reasoning.isNullOrBlank() || !message.tools.isNullOrEmpty()
        if (hasBody) {
            // User bubbles are capped at 320dp wide and replies at 600dp.
            Surface(
                color = visuals.color,
                contentColor = visuals.content,
                border = visuals.border,
                shape = visuals.shape,
                modifier = Modifier.widthIn(max = if (user) 320.dp else 600.dp)
            ) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The stored path is wrapped as a file URI so that decodeImage can open it
                    // through the content resolver, the same way it opens content URIs.
                    message.localImageUrl?.let { path ->
                        LocalImage(Uri.fromFile(File(path)), stringResource(R.string.desc_user_image))
                    }
                    // Inside the bubble the order is image, then thoughts, then tool runs, then
                    // text; thoughts and tool runs appear only on replies.
                    if (!user) {
                        // The !! holds because the same condition has just checked that reasoning
                        // is not null.
                        if (settingsManager.showThinking && !message.reasoning.isNullOrBlank()) Thoughts(message.reasoning!!)
                        // showToolOutput only decides whether results can be expanded; the tool
                        // rows themselves are always listed.
                        message.tools.orEmpty().forEach { ToolRunRow(it, settingsManager.showToolOutput) }
                    }
                    // User text goes through ReplyText too, so fences and image markdown typed by
                    // the user are also split into parts.
                    ReplyText(text)
                }
            }
        }
        // The live status line sits under the newest message while a reply is in progress.
        if (loadingStatus != null) ReplyActivity(loadingStatus, activeToolName?.let { toolTitle(context, it) }, rateLimitRetryIn)
        // The actions are hidden while a status line is showing, and also when the content is
        // blank, as in an image-only user message or a reply made only of tool runs.
        if (loadingStatus == null && message.content.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This copies the raw content, not the display text with its rewritten image
                // paths.
                IconButton(onClick = { copyText(context, message.content) }, content = ChatScreenSingletons.copyIcon)
                if (user) {
                    // Edit puts the sent text back into the input for resending.
                    IconButton(onClick = { onQuote(message.content) }, content = ChatScreenSingletons.editIcon)
                } else {
                    // Share also sends the raw content.
                    IconButton(onClick = { shareText(context, message.content) }, content = ChatScreenSingletons.shareIcon)
                    // Each line gets a "> " prefix and a blank line is added at the end. For
                    // example, "a\nb" becomes "> a\n> b\n\n", so whatever the user types next
                    // starts after the quote.
                    IconButton(onClick = { onQuote(message.content.lines().joinToString("\n") { "> $it" } + "\n\n") }) {
                        Icon(Icons.Rounded.FormatQuote, stringResource(R.string.desc_action_quote),
                            Modifier.size(17.dp), tint = LocalContentColor.current.copy(alpha = 0.8f))
                    }
                }
                // Retry sits on the last message, also a user message left without a reply; onRetry is null until the user has sent something.
                if (isLastMessage) {
                    // The button stays visible but disabled when onRetry is null.
                    IconButton(onClick = { onRetry?.invoke() }, enabled = onRetry != null,
                        content = ChatScreenSingletons.retryIcon)
                }
            }
        }
    }
}

/** The model's reasoning, folded away until the user asks for it. */
@Composable
private fun Thoughts(reasoning: String) {
    // This is not keyed to the message, so the flag follows this call's position in the
    // composition.
    var open by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { open = !open }) {
        Icon(Icons.Rounded.Psychology, null, Modifier.size(16.dp))
        // The button label switches between show and hide to match the current state.
        Text(stringResource(if (open) R.string.desc_hide_thoughts else R.string.desc_show_thoughts), Modifier.padding(start = 6.dp))
    }
    if (open) {
        Text(reasoning, style = MaterialTheme.typography.bodySmall, color = LocalContentColor.current.copy(alpha = 0.7f))
    }
}

/** One tool run: title, label, state and, when output is shown, its result; "View file" for files. */
@Composable
private fun ToolRunRow(run: ToolRun, showOutput: Boolean) {
    val context = LocalContext.current
    // Keyed by callId, so each run has its own expanded flag, and the flag resets if a different
    // run takes this position.
    var open by rememberSaveable(run.callId) { mutableStateOf(false) }
    // Runs stored without a state fall back to the ok flag: for example, state null with ok false
    // gives "failed".
    val state = run.state ?: if (run.ok) "completed" else "failed"
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLowest.copy(alpha = 0.6f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any state not listed here, including "completed" and unknown strings, shows the
                // check icon.
                when (state) {
                    "queued", "running" -> CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    "failed", "cancelled" -> Icon(Icons.Rounded.ErrorOutline, stringResource(R.string.desc_tool_failed),
                        Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
                    else -> Icon(Icons.Rounded.CheckCircle, stringResource(R.string.desc_tool_ran),
                        Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                }
                Column(Modifier.weight(1f)) {
                    Text(toolTitle(context, run.name), style = MaterialTheme.typography.labelLarge)
                    if (run.label.isNotBlank()) {
                        Text(run.label, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace, maxLines = 2)
                    }
                }
                // toolState maps the state to its status text; unknown states fall back to the ok
                // flag.
                Text(stringResource(toolState(state, run.ok)), style = MaterialTheme.typography.labelSmall)
            }
            // A null result hides the expander. An empty result can still be expanded and shows
            // the tool_no_output text instead.
            if (showOutput && run.result != null) {
                TextButton(onClick = { open = !open }) {
                    Text(stringResource(if (open) R.string.tool_collapse else R.string.tool_expand))
                }
                if (open) {
                    SelectionContainer {
                        Text(run.result.ifBlank { stringResource(R.string.tool_no_output) }, fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall, modifier = Modifier.heightIn(max = 400.dp))
                    }
                    // This copies the full result and shows a toast specific to tool output
                    // instead of the default one.
                    TextButton(onClick = { copyText(context, run.result, R.string.tool_output_copied) }) {
                        Text(stringResource(R.string.tool_copy_output))
                    }
                }
            }
            // File tools report the workspace path as their label; offer it when that file exists.
            val file = remember(run.path, run.label, run.ok) {
                // An explicit run.path wins. Otherwise the label is used only when the run
                // succeeded and resolves to an existing file. The remember keys mean the
                // filesystem check runs again only when path, label or ok change.
                run.path ?: run.label.takeIf { run.ok && ToolFiles.resolve(context, it)?.isFile == true }
            }
            // The chosen path is passed to ToolFilesActivity as its EXTRA_FILE extra.
            file?.let { path ->
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(context, ToolFilesActivity::class.java).putExtra(ToolFilesActivity.EXTRA_FILE, path)
                        )
                    },
                    content = ChatScreenSingletons.viewFileLabel
                )
            }
        }
    }
}

/** Reply text split into plain text, fenced code blocks (with a copy button) and images. */
@Composable
private fun ReplyText(text: String) {
    val context = LocalContext.current
    // Parts are drawn in the order they appear in the text.
    replyParts(text).forEach { part ->
        when (part) {
            is ReplyPart.Code -> Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceContainerHighest) {
                Column(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth().padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A fence with no language after its backticks shows the generic
                        // code-block label.
                        Text(part.lang.ifBlank { stringResource(R.string.label_code_block) },
                            style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                        IconButton(onClick = { copyText(context, part.code) }, content = ChatScreenSingletons.copyCodeIcon)
                    }
                    SelectionContainer {
                        // Horizontal scrolling keeps long code lines from wrapping.
                        Text(part.code, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(start = 10.dp, end = 10.dp, bottom = 10.dp))
                    }
                }
            }
            is ReplyPart.Image -> if (part.url.startsWith("file:")) {
                // Only file: URLs load inline. Any other URL, such as http, is shown as plain
                // text, so nothing is fetched here.
                LocalImage(Uri.parse(part.url), stringResource(R.string.desc_reply_image))
            } else {
                Text(part.url, style = MaterialTheme.typography.bodySmall)
            }
            is ReplyPart.Plain -> SelectionContainer { Text(part.text, style = MaterialTheme.typography.bodyLarge) }
        }
    }
}

/** An image from a local file or content URI, scaled down for display. */
@Composable
fun LocalImage(uri: Uri, description: String, modifier: Modifier = Modifier.heightIn(max = 240.dp)) {
    val context = LocalContext.current
    // Decoding happens once per URI while composing and is cached until the URI changes.
    val bitmap = remember(uri) { decodeImage(context, uri) }
    if (bitmap != null) {
        // The width is capped at 280dp and the height by the modifier (240dp by default); Fit
        // keeps the aspect ratio.
        Image(bitmap, description, modifier.widthIn(max = 280.dp), contentScale = ContentScale.Fit)
    } else {
        // When decoding fails, a 48dp box carrying the same description stands in, so screen
        // readers still announce the image.
        Box(modifier.size(48.dp).semantics { contentDescription = description })
    }
}

/** Decodes an image at most about 1024 px on its long side, or null when it cannot be read. */
fun decodeImage(context: Context, uri: Uri): ImageBitmap? = runCatching {
    // The first pass reads only the image size and decodes no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // If the stream cannot be opened or read, outWidth and outHeight stay non-positive, the loop
    // below never runs and the sample size stays 1.
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // The sample size doubles while the long side at the next step would still be at least 1024,
    // so the decoded long side stays under 2048. For example, 4000 px: 4000/2=2000 ≥ 1024 gives 2,
    // then 4000/4=1000 stops, so the image decodes at about 2000 px; 1500 px keeps sample 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1024) sample *= 2
    // A second stream is opened because the first one was consumed by the bounds pass. If it is
    // null, or an exception is thrown, the result is null.
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }?.asImageBitmap()
}.getOrNull()

/**
 * Parts of a reply in reading order: plain text, a fenced code block with its language label, or a
 * markdown image URL.
 */
internal sealed interface ReplyPart {
    data class Plain(val text: String) : ReplyPart
    data class Code(val lang: String, val code: String) : ReplyPart
    data class Image(val url: String) : ReplyPart
}

// A fence left open while the reply streams runs to the end of the text.
private val fence = Regex("```([^\\n`]*)\\n([\\s\\S]*?)(?:```|$)")
/**
 * Alt text may not contain "]" or a newline, and the URL may not contain ")" or whitespace, so
 * such links stay plain text. Group 1 is the URL.
 */
private val markdownImage = Regex("""!\[[^\]\n]*]\(([^)\s]+)\)""")

/**
 * Fences are matched first, so image markdown inside code stays code. Only the text between fences
 * is scanned for images. For example, "Hi\n```kt\nval x=1\n```\n![a](file:/p.png)" gives
 * Plain("Hi"), Code("kt","val x=1") and Image("file:/p.png"). A fence needs a newline after its
 * opening backticks to match.
 */
internal fun replyParts(text: String): List<ReplyPart> {
    val parts = mutableListOf<ReplyPart>()
    fun plain(s: String) {
        var at = 0
        markdownImage.findAll(s).forEach { m ->
            s.substring(at, m.range.first).trim('\n').takeIf { it.isNotBlank() }?.let { parts += ReplyPart.Plain(it) }
            parts += ReplyPart.Image(m.groupValues[1])
            // IntRange.last is inclusive, so the next search starts one past the match.
            at = m.range.last + 1
        }
        s.substring(at).trim('\n').takeIf { it.isNotBlank() }?.let { parts += ReplyPart.Plain(it) }
    }
    var at = 0
    fence.findAll(text).forEach { m ->
        plain(text.substring(at, m.range.first))
        // The language label is trimmed, and trailing newlines are removed from the code.
        parts += ReplyPart.Code(m.groupValues[1].trim(), m.groupValues[2].trimEnd('\n'))
        at = m.range.last + 1
    }
    // This adds the text after the last fence, or the whole text when there are no fences. Empty
    // text gives an empty list.
    plain(text.substring(at))
    return parts
}

/** tool_title_<name> from R, or the raw name for tools without a title (MCP tools). */
private fun toolTitle(context: Context, name: String): String =
    runCatching { context.getString(R.string::class.java.getField("tool_title_$name").getInt(null)) }.getOrDefault(name)

/**
 * "completed" and any unknown state fall back to the ok flag.
 */
private fun toolState(state: String, ok: Boolean): Int = when (state) {
    "queued" -> R.string.tool_status_queued
    "running" -> R.string.tool_status_running
    "cancelled" -> R.string.tool_status_cancelled
    "failed" -> R.string.tool_status_failed
    else -> if (ok) R.string.tool_status_completed else R.string.tool_status_failed
}

internal fun copyText(context: Context, text: String, toast: Int = R.string.action_copied) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip is labeled with the app name.
    clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text))
    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
}

private fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // A chooser with no title is always shown instead of any default app.
    context.startActivity(Intent.createChooser(send, null))
}
