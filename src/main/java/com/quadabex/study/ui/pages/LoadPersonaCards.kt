/*
 * Fetches the list of persona cards from the repository's persona store.
 */
package com.quadabex.study.ui.pages

internal suspend fun loadPersonaCards(repo: com.quadabex.study.data.Repo): List<com.quadabex.study.companion.PersonaCard> {
        return repo.personas.cards()
}
