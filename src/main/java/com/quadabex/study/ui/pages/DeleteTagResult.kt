package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo
import com.quadabex.study.data.Tag

// 删除标签，并把结果包装为 Result
internal fun deleteTagResult(repo: Repo, tag: Tag): Result<Unit> = runCatching { repo.deleteTag(tag.id) }
