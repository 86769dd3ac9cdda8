/*
 * Refetches persona cards after a duplicate, using the same store call as loading.
 */
package com.quadabex.study.ui.pages

internal suspend fun reloadPersonaCardsAfterDuplicate(repo: com.quadabex.study.data.Repo): List<com.quadabex.study.companion.PersonaCard> {
        return repo.personas.cards()
}
