/*
 * Rejects a failed sign-out response by throwing; a successful one passes without its body being
 * read.
 */
package com.sollarix.ai

import okhttp3.Response

/**
 * Throws the failure built by [ChatGptHttp] when the sign-out response is
 * not successful.
 */
internal suspend fun checkSignOutResponse(response: Response) {
    if (!response.isSuccessful) throw ChatGptHttp.failure(response)
}
