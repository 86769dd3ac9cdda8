/*
 * Suspends while the persona store archives the persona with this id.
 */
package com.quadabex.study.ui.pages

internal suspend fun archivePersona(repo: com.quadabex.study.data.Repo,id: String) {
        repo.personas.archive(id)
}
