/*
 * Immutable state for a three-step picker: stage, then subject, then knowledge points, with
 * activeLevel marking which step is open. Each transition returns a copy. Choosing or reopening a
 * step clears every choice below it, so a subject or knowledge point never survives a change above
 * it. The select methods only delegate to their choose counterparts.
 */
package com.quadabex.study.ui.pages

data class PracticeCascadeState(
    val stage: String = "",
    val subjectId: String = "",
    val selectedKpIds: Set<String> = emptySet(),
    val activeLevel: CascadeLevel = CascadeLevel.STAGE,
) {
    fun selectStage(value: String): PracticeCascadeState {
        return chooseStage(value)
    }

    /**
     * Example: stage A with subject s1 and kps {k1} becomes the new stage, with no subject, no kps
     * and the SUBJECT step open.
     */
    fun chooseStage(value: String): PracticeCascadeState {
        return copy(
            stage = value,
            subjectId = "",
            selectedKpIds = emptySet(),
            activeLevel = CascadeLevel.SUBJECT,
        )
    }

    fun editStage(): PracticeCascadeState {
        return copy(subjectId = "", selectedKpIds = emptySet(), activeLevel = CascadeLevel.STAGE)
    }

    fun selectSubject(value: String): PracticeCascadeState {
        return chooseSubject(value)
    }

    fun chooseSubject(value: String): PracticeCascadeState {
        return copy(
            subjectId = value,
            selectedKpIds = emptySet(),
            activeLevel = CascadeLevel.KNOWLEDGE_POINT,
        )
    }

    fun editSubject(): PracticeCascadeState {
        return copy(selectedKpIds = emptySet(), activeLevel = CascadeLevel.SUBJECT)
    }

    /**
     * Keeps the current selections, so reopening the step does not lose picks.
     */
    fun editKnowledgePoints(): PracticeCascadeState {
        return copy(activeLevel = CascadeLevel.KNOWLEDGE_POINT)
    }

    /**
     * Only hides the picker; the stage, subject and kp choices stay as they are.
     */
    fun collapse(): PracticeCascadeState {
        return copy(activeLevel = CascadeLevel.COLLAPSED)
    }

    /**
     * This is ignored until a subject is chosen. Toggling k1 on {k1,k2} gives {k2}, and toggling
     * k1 on {k2} gives {k1,k2}.
     */
    fun toggleKnowledgePoint(id: String): PracticeCascadeState {
        if (subjectId.isBlank()) return this
        return copy(
            selectedKpIds = if (id in selectedKpIds) selectedKpIds - id else selectedKpIds + id,
            activeLevel = CascadeLevel.KNOWLEDGE_POINT,
        )
    }
}
