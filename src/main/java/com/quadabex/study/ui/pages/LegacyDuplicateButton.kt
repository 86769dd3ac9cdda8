/*
 * Renders a text button that, when tapped, clears the similar-question state, sets forceNew to
 * true and then calls P06LegacyEntryScreen_Save with the entry form's shared state, repository,
 * context, scope and navigation controller. The class only holds references to that state: every
 * field is passed straight through to the save call, so the positional order in that call must
 * match the function's parameters.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.quadabex.study.R
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject
import kotlinx.coroutines.CoroutineScope

private class LegacyDuplicateButton(
    private val similarTo: MutableState<Question?>,
    private val forceNew: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val subject: MutableState<Subject?>,
    private val stem: MutableState<String>,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val repo: Repo,
    private val context: Context,
    private val selectedKps: MutableState<Set<String>>,
    private val selectedCauses: MutableState<Set<String>>,
    private val sourceType: MutableState<String>,
    private val difficulty: MutableIntState,
    private val myAnswer: MutableState<String>,
    private val correctAnswer: MutableState<String>,
    private val note: MutableState<String>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke() {
        // Both states are updated before the save runs, so the save receives forceNew already true
        // and similarTo no longer holding the flagged question.
        TextButton(onClick = {
            similarTo.value = null
            forceNew.value = true
            P06LegacyEntryScreen_Save(
                scope, subject, stem, error, saving, forceNew, repo, similarTo, context,
                selectedKps, selectedCauses, sourceType, difficulty, myAnswer, correctAnswer,
                note, nav,
            )
        }) { Text(stringResource(R.string.entry_dup_add_new)) }
    }
}
