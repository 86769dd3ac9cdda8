/*
 * Opens the detail route for a citation's question after turning manual search mode off.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.nav.R
import com.quadabex.study.review.StudyCitation

internal class P30CitationDetailAction(
    private val nav: NavHostController,
    private val citation: StudyCitation,
    private val manualSearchState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This is cleared before navigating, so manual search is already off when the detail route
        // opens.
        manualSearchState.value = false
        nav.navigate(R.detail(citation.question.id))
    }
}
