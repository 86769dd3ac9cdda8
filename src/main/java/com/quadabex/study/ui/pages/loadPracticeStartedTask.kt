/*
 * Reads the task id that AutoStartPractice saves, empty if never set.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

suspend fun loadPracticeStartedTask(repo: Repo): String {
    val startedTaskId = repo.settings.getString("learningContent.practiceStartedTask", "")
    return startedTaskId
}
