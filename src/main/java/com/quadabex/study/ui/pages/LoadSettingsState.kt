/*
 * Fills four Compose state holders from the repository, one suspend read at a time. Each value is
 * written as soon as its own read returns.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Repo

/** Load the settings page: question count / primary provider / any provider / companion message count. */
internal suspend fun loadSettingsState(
    repo: Repo,
    questionCount: MutableIntState,
    primaryName: MutableState<String?>,
    hasAnyProvider: MutableState<Boolean>,
    companionCount: MutableIntState,
) {
    questionCount.intValue = repo.countQuestions()
    // primaryName stays null when there is no primary provider.
    primaryName.value = repo.primaryProvider()?.let { providerVendor(it) }
    // The whole provider list is fetched only to test whether it is empty.
    hasAnyProvider.value = repo.providers().isNotEmpty()
    companionCount.intValue = repo.companionMessageCount()
}
