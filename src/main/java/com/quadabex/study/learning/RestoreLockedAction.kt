/*
 * Forgets the quotes task, persists the pool when the saved snapshot has version 1, and deletes
 * the autoQuotes setting, reloading settings only if a row was removed.
 */
package com.quadabex.study.learning

import com.quadabex.study.ai.AiTaskSnapshot
import org.json.JSONObject

internal class RestoreLockedAction(
    private val coordinator: LearningContentCoordinator,
    private val saved: AiTaskSnapshot?
) : () -> Unit {
    override fun invoke() {
        coordinator.tasks.forget("learning-content:quotes")
        // A non-blank result that is not valid JSON or lacks version makes JSONObject or getInt
        // throw.
        if (saved != null && saved.result.isNotBlank() && JSONObject(saved.result).getInt("version") == 1) {
            coordinator.persistLocked()
        }
        if (coordinator.repo.db.db().delete("settings", "key=?", arrayOf("learningContent.autoQuotes")) > 0) {
            coordinator.repo.settings.reload()
        }
    }
}
