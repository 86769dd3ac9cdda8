/*
 * Refetches persona cards after an archive, using the same store call as loading.
 */
package com.quadabex.study.ui.pages

internal suspend fun reloadPersonaCardsAfterArchive(repo: com.quadabex.study.data.Repo): List<com.quadabex.study.companion.PersonaCard> {
        return repo.personas.cards()
}
