/*
 * Routes OkHttp requests by scheme. HTTPS requests continue down the normal chain. Plain HTTP
 * requests must target a local host and are replayed through a shared Apache HttpClient instead.
 * Only POST and DELETE are translated, with the request body buffered into bytes and every header
 * copied across. The Apache reply is rebuilt as an OkHttp Response whose body stream owns the
 * Apache response, so whoever reads the body must close it to free the connection.
 */
package com.sollarix.ai

import cz.msebera.android.httpclient.client.config.RequestConfig
import cz.msebera.android.httpclient.client.methods.HttpDelete
import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.client.methods.HttpRequestBase
import cz.msebera.android.httpclient.entity.ByteArrayEntity
import cz.msebera.android.httpclient.impl.client.HttpClients

import java.io.ByteArrayInputStream
import java.io.FilterInputStream

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody

import okio.Buffer
import okio.buffer
import okio.source

object LocalMcpTransport : Interceptor {

    /**
     * One client serves every plain-HTTP call. Redirects, retries and cookies are off, so each
     * request is sent exactly once as given. Connecting and waiting for a pooled connection each
     * give up after 10 s, and a silent socket after 45 s.
     */
    private val http =
        HttpClients.custom()
            .disableRedirectHandling()
            .disableAutomaticRetries()
            .disableCookieManagement()
            .setDefaultRequestConfig(
                RequestConfig.custom()
                    .setConnectTimeout(10_000)
                    .setConnectionRequestTimeout(10_000)
                    .setSocketTimeout(45_000)
                    .build()
            )
            .build()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Past this point the request is never passed to chain.proceed, so OkHttp's own network
        // stage is bypassed for plain HTTP.
        if (request.url.isHttps) return chain.proceed(request)

        // Plain HTTP is only allowed towards local hosts
        require(McpClient.localHost(request.url.host))
        val target = request.url.toString()
        // Any method other than POST or DELETE throws IllegalStateException here, before anything
        // is sent.
        val httpRequest: HttpRequestBase =
            when (request.method) {
                "POST" -> {
                    val post = HttpPost(target)
                    val body = requireNotNull(request.body)
                    // The whole body is written into an in-memory buffer and read out as one byte
                    // array, because the Apache entity needs the bytes up front.
                    val out = Buffer().also(body::writeTo).readByteArray()
                    post.entity = ByteArrayEntity(out)
                    post.setHeader("Content-Type", body.contentType().toString())
                    post
                }
                "DELETE" -> HttpDelete(target)
                else -> throw IllegalStateException("Unsupported MCP method")
            }

        // Apache setHeader overwrites, so a Content-Type header on the OkHttp request replaces the
        // one set from the body above.
        request.headers.forEach { (name, value) -> httpRequest.setHeader(name, value) }
        val apacheResponse = http.execute(httpRequest)
        try {
            val response =
                Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(apacheResponse.statusLine.statusCode)
                    .message(apacheResponse.statusLine.reasonPhrase ?: "")
            apacheResponse.allHeaders.forEach { response.addHeader(it.name, it.value) }
            val entity = apacheResponse.entity
            // Closing the body stream releases the underlying HTTP response
            val stream = object : FilterInputStream(
                entity?.content ?: ByteArrayInputStream(ByteArray(0))
            ) {
                override fun close() = apacheResponse.close()
            }
            // With no entity the body is an empty stream of length 0, and closing it still closes
            // the Apache response.
            return response
                .body(
                    stream.source().buffer().asResponseBody(
                        entity?.contentType?.value?.toMediaTypeOrNull(),
                        entity?.contentLength ?: 0L
                    )
                )
                .build()
        } catch (error: Exception) {
            // Building the OkHttp response failed before the body took ownership, so the Apache
            // response is closed here before rethrowing.
            apacheResponse.close()
            throw error
        }
    }
}
