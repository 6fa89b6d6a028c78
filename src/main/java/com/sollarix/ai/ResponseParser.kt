/*
 * Reads the whole body as one string and decodes it with the view model's Gson; use closes the
 * body even if parsing throws.
 */
package com.sollarix.ai

import okhttp3.ResponseBody

/** Parse a JSON reply body and close it. */
internal class ResponseParser(
        private val responseBody: ResponseBody,
        private val viewModel: ChatViewModel
) {

    suspend operator fun invoke(): ChatResponse =
            responseBody.use { viewModel.gson.fromJson(it.string(), ChatResponse::class.java) }
}
