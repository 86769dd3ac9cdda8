/*
 * Passes an id to the persona store's select call, suspending until it returns.
 */
package com.quadabex.study.ui.pages

internal suspend fun selectPersona(repo: com.quadabex.study.data.Repo,id: String) {
        repo.personas.select(id)
}
