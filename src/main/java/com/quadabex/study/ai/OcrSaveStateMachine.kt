/*
 * Applies status changes to a draft's save state and keeps SAVED final: once a state is saved,
 * only a repeated SAVED call with the same id is accepted, and it returns the state unchanged,
 * while anything else throws.
 */
package com.quadabex.study.ai

object OcrSaveStateMachine {
    fun transition(
        state: OcrQuestionSaveState,
        status: OcrSaveStatus,
        questionId: String? = null,
    ): OcrQuestionSaveState {
        if (state.status == OcrSaveStatus.SAVED) {
            require(status == OcrSaveStatus.SAVED && questionId == state.questionId) {
                "A saved question cannot be written again or change its id"
            }
            return state
        }
        if (status == OcrSaveStatus.SAVED) {
            require(!questionId.isNullOrBlank()) { "Saved state requires question id" }
        }
        // Any other status overwrites questionId with the argument, so leaving it out clears an
        // earlier id.
        return state.copy(status = status, questionId = questionId)
    }

    fun retryable(states: List<OcrQuestionSaveState>): List<OcrQuestionSaveState> {
        return states.filter {
            it.status == OcrSaveStatus.PENDING || it.status == OcrSaveStatus.FAILED || it.status == OcrSaveStatus.DUPLICATE
        }
    }

    fun isComplete(states: List<OcrQuestionSaveState>): Boolean {
        // An empty list counts as complete.
        return states.all {
            it.status == OcrSaveStatus.SAVED || it.status == OcrSaveStatus.SKIPPED
        }
    }
}
