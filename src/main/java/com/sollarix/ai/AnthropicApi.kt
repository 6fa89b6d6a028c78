/*
 * Defines the Retrofit endpoints for the Anthropic Messages and model-list API. Every call passes
 * the API key and version as headers.
 */
package com.sollarix.ai

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface AnthropicApi {
    /**
     * The relative path "messages" is resolved against the Retrofit instance's base URL.
     */
    @POST("messages")
    suspend fun getMessages(
        @Header("x-api-key") xApiKey: String,
        @Header("anthropic-version") anthropicVersion: String,
        @Body request: AnthropicRequest
    ): AnthropicResponse

    // Streaming variant — returns the raw response body so the caller can
    // read it incrementally.
    @POST("messages")
    @Streaming
    suspend fun getMessagesStream(
        @Header("x-api-key") xApiKey: String,
        @Header("anthropic-version") anthropicVersion: String,
        @Body request: AnthropicRequest
    ): ResponseBody

    @GET
    suspend fun getModels(
        @Url url: String,
        @Header("x-api-key") xApiKey: String,
        @Header("anthropic-version") anthropicVersion: String
    ): ModelResponse
}
