package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the trash row at one list index, wiring per-row restore and hard-delete actions.
 */
private class TrashItemContent(
    private val items: List<Question>,
    private val coroutineScope: CoroutineScope,
    private val repo: Repo,
    private val toast: MutableState<String>,
    private val tick: MutableIntState,
    private val confirmHard: MutableState<Question?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Compose change flags: mark the scope and index as changed or unchanged.
        var dirty = changed
        if (changed and 14 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 0x70 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // When neither scope nor index changed and the composer allows skipping, the row keeps its
        // previous output.
        if (dirty and 0x2db == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
            )
        }
        // The index must lie within items, or this lookup throws.
        val q: Question = items[index]
        // New action objects are built on every run, so TrashRow receives different instances each
        // time this body executes.
        TrashRow(q, RestoreAction(q, coroutineScope, repo, toast, tick), ConfirmHardAction(q, confirmHard), composer, 8)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
