package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo
import com.quadabex.study.data.Tag

// 新建分类标签；异常不外抛，包装进 Result 返回
internal suspend fun P20ClassScreenCreateTag(
    repo: Repo, name: String, hex: String,
): Result<Tag> = runCatching { repo.createTag(name, hex) }
