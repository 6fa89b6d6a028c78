/*
 * Phases a chat request can be in, from idle to rate-limited.
 */
package com.sollarix.ai

enum class LoadingStatus {
    IDLE,
    THINKING,
    SEARCHING,
    STREAMING,
    EXECUTING,
    RATE_LIMITED
}
