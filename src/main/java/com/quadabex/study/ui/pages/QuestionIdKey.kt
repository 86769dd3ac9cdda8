package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

/** 列表项的稳定 key：题目 id。 */
internal val questionIdKey: (Question) -> Any = { question -> question.id }
