/*
 * Immutable bundle of subjects, all KPs, weak points, an AI flag, a reference subject id and a
 * reference KP id set.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Kp
import com.quadabex.study.data.Subject
import com.quadabex.study.data.WeakPoint

internal data class P14Init(
    val subjects: List<Subject>,
    val allKps: List<Kp>,
    val weakPoints: List<WeakPoint>,
    val hasAi: Boolean,
    val referenceSubjectId: String,
    val referenceKpIds: Set<String>,
)
