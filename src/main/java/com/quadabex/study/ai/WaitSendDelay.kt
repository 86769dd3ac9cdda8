/*
 * Suspends, without blocking a thread, for the given seconds; zero or negative returns at once.
 */
package com.quadabex.study.ai

import kotlinx.coroutines.delay

internal suspend fun waitSendDelay(seconds: Int) {
    delay(seconds * 1_000L)
}
