/*
 * Retrofit call that fetches an update config from a URL resolved against the client's base URL.
 */
package com.sollarix.ai

import retrofit2.http.GET
import retrofit2.http.Url

interface UpdateApi {
    @GET
    suspend fun getUpdateConfig(@Url url: String): AppUpdateConfig
}
