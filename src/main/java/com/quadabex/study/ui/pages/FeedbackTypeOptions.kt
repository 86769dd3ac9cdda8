/*
 * Draws one selectable row per feedback type and uses the shared type state as a single choice;
 * the row whose string equals the state shows selected, and none does if the state matches no
 * entry.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

/**
 * The feedback type options, laid out as rows (radio + label); tapping a row or
 * its radio selects that type.
 */
fun FeedbackTypeOptions(types: List<String>, typeState: MutableState<String>): @Composable ColumnScope.() -> Unit = {
    types.forEach { t ->
        Row(
            Modifier.fillMaxWidth().clickable(onClick = FeedbackTypeAction(t, typeState)).padding(vertical = Dimens.S1),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row's clickable and the radio each get a FeedbackTypeAction built from the same
            // type and state, so both targets act alike; selection uses string equality, so
            // duplicate entries would both appear selected.
            RadioButton(selected = typeState.value == t, onClick = FeedbackTypeAction(t, typeState))
            // The label is the raw type string, so each list entry is both the shown text and the
            // stored value.
            Text(t, fontSize = TextSizes.body)
        }
    }
}
