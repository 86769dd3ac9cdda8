package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavHostController
import com.quadabex.study.review.StudyCitation

/**
 * Item content that renders the latest citations as one list and opens a detail page on tap.
 */
internal class StudyCitationItemLambda(
    private val lastCitations: MutableState<List<StudyCitation>>,
    private val nav: NavHostController,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped only when the changed bits allow it and the composer is in skipping
        // mode. Otherwise the list is drawn again.
        if (changed and 0x51 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace events are sent only while tracing is on. The start and end calls must stay
            // paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1085739959,
                    changed,
                    -1,
                    "com.quadabex.study.ui.pages.P30CompanionScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CompanionPage.kt:838)",
                )
            }
            // Reading lastCitations.value here makes this item recompose whenever the citation
            // list is replaced.
            StudyCitationList(
                citations = lastCitations.value,
                onOpen = OpenDetailLambda(nav = nav),
                composer = composer,
                changed = 8,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
