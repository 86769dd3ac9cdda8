/*
 * Saves a persona card and returns the card the persona store gives back.
 */
package com.quadabex.study.ui.pages

internal suspend fun savePersona(repo: com.quadabex.study.data.Repo,card: com.quadabex.study.companion.PersonaCard): com.quadabex.study.companion.PersonaCard {
        return repo.personas.save(card)
}
