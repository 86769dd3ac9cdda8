/*
 * Loads the backup screen's data from the repository into three Compose states in one suspend
 * call: the backup list, the storage usage triple and the last backup time.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

/**
 * 加载备份列表 + 存储占用 + 最近备份时间。
 */
internal class BackupDataLoader(
    private val repo: Repo,
    private val backups: MutableState<List<Triple<String, Long, Long>>>,
    private val storage: MutableState<Triple<Long, Long, Long>?>,
    private val lastBackupAt: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each state is written right after its own read, so if a later read throws, the earlier
        // states keep their new values.
        backups.value = repo.backups()
        storage.value = repo.storageUsage()
        lastBackupAt.value = repo.settings.getString("lastBackupAt", "")
    }
}
