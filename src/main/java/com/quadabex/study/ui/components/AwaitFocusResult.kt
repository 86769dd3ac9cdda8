/*
 * Blocks the calling thread for up to 1500 ms on a focus-metering future, returning timeouts and
 * other exceptions as a failed Result.
 */
package com.quadabex.study.ui.components

import androidx.camera.core.FocusMeteringResult
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit

internal suspend fun awaitFocusResult(future: ListenableFuture<FocusMeteringResult>): Result<FocusMeteringResult> =
    runCatching {
        future.get(1500, TimeUnit.MILLISECONDS)
    }
