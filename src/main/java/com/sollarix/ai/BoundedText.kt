/*
 * Reads up to limit characters from a Reader into a String and stops early at end of stream. It
 * never closes the reader.
 */
package com.sollarix.ai

import java.io.IOException
import java.io.Reader

object BoundedText {
    @Throws(IOException::class)
    fun read(reader: Reader, limit: Int): String {
        require(limit >= 0)
        val buffer = CharArray(limit)
        var total = 0
        while (total < limit) {
            val count = reader.read(buffer, total, limit - total)
            when {
                count < 0 -> break
                count != 0 -> total += count
                else -> {
                    // A bulk read that returns zero falls back to reading a single character, so
                    // the loop always progresses or ends.
                    val next = reader.read()
                    if (next < 0) break
                    buffer[total++] = next.toChar()
                }
            }
        }
        return String(buffer, 0, total)
    }
}
