/*
 * Composable card body that shows today's expected review count from dueCount and a primary button
 * that opens a review run. Because it implements the ColumnScope function type, it can be used as
 * card content.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.quadabex.study.nav.R
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

internal class HomeReviewContent(
    private val dueCount: MutableIntState,
    private val nav: NavHostController,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardBox: ColumnScope) {
        // Reading intValue during composition means this text recomposes whenever that state is
        // written, for example by a loader holding the same instance.
        Text("今日预计复习 ${dueCount.intValue} 道题", fontSize = TextSizes.pageTitle, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(Dimens.s2))
        // The route comes from R.reviewRun, called with the literal "new".
        PrimaryButton("开始复习", onClick = { nav.navigate(R.reviewRun("new")) })
    }
}
