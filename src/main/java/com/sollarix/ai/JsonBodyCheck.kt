/*
 * Passes the body's source to ReplyRecovery.isJson; the body is not closed here.
 */
package com.sollarix.ai

import okhttp3.ResponseBody

/** Is this body JSON? */
internal class JsonBodyCheck(
    private val responseBody: ResponseBody
) {
    suspend operator fun invoke(): Boolean {
        return ReplyRecovery.isJson(responseBody.source())
    }
}
