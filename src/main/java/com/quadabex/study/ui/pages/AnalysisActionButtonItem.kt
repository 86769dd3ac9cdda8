/*
 * Renders a full-width outlined button as one lazy-list item, using analysisShape and a click
 * handler built from the held NavHostController.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

internal class AnalysisActionButtonItem(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A new NavigateAction is built on every recomposition, because nothing here remembers it.
        OutlinedButton(
            onClick = NavigateAction(nav),
            modifier = Modifier.fillMaxWidth(),
            shape = analysisShape
        ) {
            Text("去绑定错题")
        }
    }
}
