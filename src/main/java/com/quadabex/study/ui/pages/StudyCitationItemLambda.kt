/*
 * Lazy-list item content that renders the latest citations and, when one is chosen, opens its
 * detail screen by id.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.review.StudyCitation

internal class StudyCitationItemLambda(
    private val lastCitations: MutableState<List<StudyCitation>>,
    private val nav: NavHostController,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The item scope is ignored, and lastCitations is read on every composition, so the list
        // follows state updates. A new OpenDetailLambda wrapping the same controller is built on
        // each recomposition.
        StudyCitationList(
            citations = lastCitations.value,
            onOpen = OpenDetailLambda(nav = nav),
        )
    }
}
