/*
 * The setup screen's key check: true for a valid key, false for a rejected one, and an
 * IOException when the provider could not be asked, so setup can offer "Continue anyway".
 */
package com.sollarix.ai

import java.io.IOException

object ApiKeyValidator {
    suspend fun validate(info: Providers.Info, key: String): Boolean =
        when (val result = Providers.validateKey(info, key)) {
            Providers.KeyValidation.Valid -> true
            Providers.KeyValidation.InvalidKey -> false
            is Providers.KeyValidation.NetworkError -> throw IOException(result.detail)
        }
}
