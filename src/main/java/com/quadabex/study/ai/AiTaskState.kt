/*
 * Lifecycle states of an AI task.
 */
package com.quadabex.study.ai

enum class AiTaskState {
    QUEUED,
    RUNNING,
    WAITING_FOREGROUND,
    WAITING_CONFIRMATION,
    DONE,
    STOPPED,
    INTERRUPTED,
    FAILED;

    /**
     * Only DONE, STOPPED, INTERRUPTED and FAILED end a task, so both waiting states count as
     * unfinished.
     */
    val terminal: Boolean
        get() = this in setOf(DONE, STOPPED, INTERRUPTED, FAILED)
}
