/*
 * Creates and returns a new session in the repository with topic "companion". The session is
 * titled with the current persona's name and linked to its id.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatSession
import com.quadabex.study.data.Repo

/** 新对话落库：以当前人设的名称与 id 建会话，topic 为 "companion"，其余参数取默认值。 */
private class NewSessionWork(
    private val repo: Repo,
    private val persona: MutableState<PersonaCard>
) {
    fun run(): ChatSession {
        // The persona is read when run is called, so it reflects the persona selected at that
        // moment.
        val p = readPersona(persona)
        return repo.createSession(null, "companion", title = p.name, personaId = p.id)
    }
}
