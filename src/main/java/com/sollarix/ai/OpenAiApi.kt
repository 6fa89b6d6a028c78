/*
 * The Retrofit endpoints of an OpenAI-compatible provider: chat completions (whole reply, or the
 * raw SSE body when streaming) and the model list. Providers.api builds one per base URL.
 */
package com.sollarix.ai

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface OpenAiApi {
    /** The relative path is resolved against the provider's base URL, which ends in "/". */
    @POST("chat/completions")
    suspend fun getCompletion(
        @Header("Authorization") auth: String,
        @Body request: ChatRequest
    ): ChatResponse

    // Streaming variant: the raw body, read line by line as SSE (or a JSON error body).
    @POST("chat/completions")
    @Streaming
    suspend fun getCompletionStream(
        @Header("Authorization") auth: String,
        @Body request: ChatRequest
    ): ResponseBody

    /** Absolute models URL; a null auth leaves the header out (public model lists). */
    @GET
    suspend fun getModels(
        @Url url: String,
        @Header("Authorization") auth: String? = null
    ): ModelResponse
}
