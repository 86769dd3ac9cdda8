/*
 * Renders the review screen's question card, preferring the generated question inside the variant
 * outcome over the stored question for stem, options and diagrams. Stored figures are used only
 * when no generated question is present. Below the content it shows the variant's reason (only
 * while the original question is displayed), a metadata line, a figure-count hint, up to three
 * knowledge-point pills and a link to the detail page.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.quadabex.study.ai.GenQuestion
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.review.VariantOutcome
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.Pill
import com.quadabex.study.ui.components.QuestionContent
import com.quadabex.study.ui.components.QuestionContentData
import com.quadabex.study.ui.components.QuestionOption
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.components.parseQuestionOptions
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

internal class P12ReviewScreenQuestionContent(var question: Question, var variant: MutableState<VariantOutcome?>, var figures: MutableState<Map<Int, String>>, var repo: Repo, var nav: NavHostController) {
    @Composable
    fun ColumnScope.Content() {
        val outcome: VariantOutcome? = variant.value
        val gen: GenQuestion? = outcome?.question
        // A generated stem takes precedence; without one the stored stem is used, falling back to
        // stemPlain when that is blank.
        val stem: String = gen?.stem ?: question.stem.ifBlank { question.stemPlain }
        val options: List<QuestionOption> = gen?.let { g -> parseQuestionOptions(g.optionsJson) } ?: parseQuestionOptions(question.optionsJson)
        // A stem that is still blank after these fallbacks is treated as an image-only question,
        // so a placeholder line is drawn above the content.
        if (stem.isBlank()) {
            Text("[图片题，去详情看原图]", fontSize = TextSizes.section)
        }
        // Stored figures belong to the original question, so a generated variant is rendered
        // without them.
        val figMap: Map<Int, String> = if (gen == null) figures.value else emptyMap<Int, String>()
        // The repository lookup is remembered per question id and runs again only when the id
        // changes; a generated question supplies its own diagrams and skips the lookup.
        val diaJson: String? = gen?.diagramsJson ?: remember(question.id) { repo.diagrams(question.id) }
        // A null diagram string is passed on as an empty string.
        QuestionContent(QuestionContentData(stem = stem, options = options, figures = figMap, diagramsJson = diaJson.orEmpty()), stemStyle = TextStyle(fontSize = TextSizes.section, lineHeight = 28.sp))
        // The variant's reason is only shown while the original question is displayed
        val reason: String? = outcome?.let { o ->
            o.reason.takeIf {
                gen == null
            }
        }
        if (reason != null) {
            Hint(reason)
        }
        // Example: subject set, mastery 3 and wrongCount 2 yield three parts joined with " · "; a
        // blank subject and a wrongCount of 0 leave only the mastery part, e.g. 3/4.
        val meta: MutableList<String> = mutableListOf<String>()
        if (question.subjectName.isNotBlank()) meta.add(question.subjectName)
        meta.add("掌握度 ${question.mastery}/4")
        if (question.wrongCount > 0) meta.add("错过 ${question.wrongCount} 次")
        val head: String = meta.joinToString(" · ")
        Hint(head)
        if (question.figureCount > 0) Hint("含 ${question.figureCount} 张图，看不清可去详情看原图")
        if (question.kpNames.isNotEmpty()) {
            Spacer(Modifier.height(Dimens.s1))
            val rowModifier: Modifier = Modifier.fillMaxWidth()
            val horizontalArrangement: Arrangement.Horizontal = Arrangement.Start
            val rowVertical: Alignment.Vertical = Alignment.Top
            Row(modifier = rowModifier, horizontalArrangement = horizontalArrangement, verticalAlignment = rowVertical) {
                // At most three knowledge points are shown
                for (kp in question.kpNames.take(3)) Pill(kp)
            }
        }
        // The detail link receives the stored question even when a generated variant is on screen.
        TextLink("去详情", onClick = P12ReviewScreenDetailLink(nav, question))
    }

}
