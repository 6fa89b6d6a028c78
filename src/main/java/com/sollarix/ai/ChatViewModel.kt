/*
 * Limits for tool-call loops and rate-limit retries, with delays in milliseconds.
 */
package com.sollarix.ai

private const val MAX_TOOL_STEPS = 8
private const val MAX_RATE_LIMIT_RETRIES = 4
private const val RATE_LIMIT_BASE_DELAY_MS = 2_000L
// Upper bound on a single rate-limit wait.
private const val RATE_LIMIT_MAX_DELAY_MS = 60_000L
