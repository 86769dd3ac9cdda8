/*
 * Duplicates a persona by id, returning the card the persona store produces.
 */
package com.quadabex.study.ui.pages

internal suspend fun duplicatePersona(repo: com.quadabex.study.data.Repo,id: String): com.quadabex.study.companion.PersonaCard {
        return repo.personas.duplicate(id)
}
