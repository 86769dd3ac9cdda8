/*
 * Renders a text button whose click handler is built by DuplicateNewButtonClick from the
 * navigator, the matched question and the similarTo and forceNew states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.data.Question

@Composable
internal fun DuplicateNewButton(
    nav: NavHostController,
    dup: Question,
    similarTo: MutableState<Question?>,
    forceNew: MutableState<Boolean>,
) {
    // The handler is not remembered, so it is rebuilt on each recomposition.
    val proceedAsNewClick = DuplicateNewButtonClick(nav, dup, similarTo, forceNew)

    TextButton(onClick = proceedAsNewClick) { content() }
}
