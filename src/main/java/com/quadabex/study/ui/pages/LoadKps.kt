/*
 * Fetches the Kp list for the subject's id from the repository and replaces the shared kps state;
 * must run inside a coroutine.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Kp
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject

internal class LoadKps(
    private val repo: Repo,
    private val subject: Subject,
    private val kps: MutableState<List<Kp>>,
) {
    suspend operator fun invoke() {
        kps.value = repo.kps(subject.id)
    }
}
