package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

// Deletes every id; a failure on one id is ignored and the rest still run.
internal suspend fun clearTrash(ids: List<String>, repo: Repo) {
        // Deletes run one after another in list order; an empty list does nothing.
        ids.forEach { id -> runCatching { repo.hardDelete(id) } }
    }
