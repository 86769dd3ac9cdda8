/*
 * Composable label for one subject entry, showing its name and stage joined by a middle dot.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.quadabex.study.data.Subject

internal class SubjectItemLabel(private val subject: Subject) {
    @Composable
    operator fun invoke() {
        Text("${subject.name}·${subject.stage}")
    }
}
