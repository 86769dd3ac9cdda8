/*
 * Searches with the current query text through a StudyRetriever, built anew on each call from the
 * repo and the app's learning embedder.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.app
import com.quadabex.study.data.Repo
import com.quadabex.study.review.StudyCitation
import com.quadabex.study.review.StudyRetriever

internal fun searchCitations(repo: Repo, searchTextState: MutableState<String>): List<StudyCitation> = StudyRetriever(repo, app.learning.embedder).search(searchTextState.value)
