/*
 * Reads an Anthropic server-sent event stream line by line, parsing each data payload into an
 * AnthropicStreamEvent. Text, thinking, tool-call fragments and the stop reason go into
 * caller-owned builders and refs, which the caller reads after return. After each parsed event, a
 * throttled snapshot of text and reasoning is pushed to the view model on the main dispatcher.
 * Provider error events become IOException, while malformed JSON lines are skipped.
 */
package com.sollarix.ai

import com.google.gson.JsonParseException
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

internal suspend fun ChatViewModel.readAnthropicStream(
    scope: CoroutineScope,
    body: ResponseBody,
    finishReason: Ref.ObjectRef<String?>,
    toolCalls: NativeTools.Accumulator,
    lastUiUpdateTime: Ref.LongRef,
    contentBuilder: StringBuilder,
    thinkingBuilder: StringBuilder,
) {
    // use closes the response body however the loop ends, whether by break, end of stream,
    // exception or cancellation.
    body.use { responseBody ->
        val reader = responseBody.byteStream().bufferedReader()
        while (true) {
            val line = reader.readLine() ?: break
            // Throws CancellationException once the scope is cancelled, so a stopped generation
            // ends the read between lines.
            scope.ensureActive()

            // Keeps only lines starting with data:, dropping blanks, colon comment lines and
            // event: lines, so a line like data: {...} yields {...}.
            val data = line.trim().takeUnless { raw ->
                raw.isEmpty() || raw.startsWith(":") || !raw.startsWith("data:")
            }?.removePrefix("data:")
                ?.trim()
                ?: continue
            if (data == "[DONE]") break

            try {
                val event = gson.fromJson(
                    data,
                    AnthropicStreamEvent::class.java,
                ) ?: continue

                // Tool calls arrive as fragments keyed by event.index: content_block_start
                // supplies the id and name, and each input_json_delta adds a partial arguments
                // slice under the same index.
                when (event.type) {
                    "content_block_start" -> event.contentBlock
                        ?.takeIf { it.type == "tool_use" }
                        ?.let { block ->
                            toolCalls.add(
                                StreamToolCall(
                                    index = event.index,
                                    id = block.id,
                                    function = StreamToolFunction(name = block.name),
                                ),
                            )
                        }

                    "content_block_delta" -> event.delta?.let { delta ->
                        when (delta.type) {
                            "text_delta" ->
                                delta.text?.let(contentBuilder::append)

                            "thinking_delta" ->
                                delta.thinking?.let(thinkingBuilder::append)

                            "input_json_delta" ->
                                toolCalls.add(
                                    StreamToolCall(
                                        index = event.index,
                                        function = StreamToolFunction(
                                            arguments = delta.partialJson,
                                        ),
                                    ),
                                )
                        }
                    }

                    "message_delta" ->
                        finishReason.element =
                            event.delta?.stopReason ?: finishReason.element

                    "error" ->
                        throw IOException(
                            event.error?.message ?: "Provider stream failed",
                        )
                }

                // Throttle UI updates to at most one every 35 ms
                val now = System.currentTimeMillis()
                // With the 35 ms gap, an event at 1000 ms after an update at 980 ms skips the UI
                // step, but its text is already in the builders and shows at the next update.
                if (now - lastUiUpdateTime.element < 35L) continue
                lastUiUpdateTime.element = now

                val visible = contentBuilder.toString()
                val reasoning = thinkingBuilder.toString().takeIf { it.isNotBlank() }

                withContext(Dispatchers.Main) {
                    setLoadingStatus(
                        if (visible.isBlank()) {
                            // THINKING is shown while only reasoning has arrived; any visible text
                            // switches the status to STREAMING.
                            LoadingStatus.THINKING
                        } else {
                            LoadingStatus.STREAMING
                        },
                    )
                    previewReply(
                        visibleText(visible, true),
                        reasoning,
                    )
                }
            } catch (e: JsonParseException) {
                // An unparsable payload is dropped and reading continues with the next line.
                continue
            }
        }
    }
}
