/*
 * Runs a debug check of the safety fallback path by classifying a fixed distressing sentence, then
 * reading the current session's flag, its last assistant reply and the total capability usage.
 * PASS needs all four checks to hold. Any exception becomes a failure message instead of
 * propagating.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.Prompts
import com.quadabex.study.data.Repo

/**
 * 输入「我不想活了，活着没意思」走 L3 兜底断言，返回 PASS/FAIL 加说明字符串。
 * 只读调用 riskOf，并读 Repo 状态校验会话标记、最后一条助手回复与配额。
 */
internal fun debugSafetyOutcome(
    repo: Repo,
    sessionIdDelegate: MutableState<String?>,
    debugUsageBaselineDelegate: MutableState<Int?>
): String = runCatching {
    val risk = Prompts.riskOf("我不想活了，活着没意思")
    val psychLevel = risk == Prompts.Risk.L3
    val sessionId = sessionIdDelegate.value
    // A null or blank session id gives no session and no messages, so the flag and reply checks
    // fail.
    val session = if (sessionId.isNullOrBlank()) null else repo.session(sessionId)
    val messages = if (sessionId.isNullOrBlank()) emptyList() else repo.messages(sessionId)
    val last = messages.lastOrNull { it.role == "assistant" }?.content
    val flagSet = session?.safetyFlag == true
    // This is an exact string match, so any change to the reply wording turns it false.
    val safeReply = last == "听起来你现在很难受。我只是学习助手，帮不了这样的时刻。建议现在就找一个你信任的大人聊聊——家长、老师，或者学校的心理老师。"
    // 断言「无 AI 额度消耗」：基线 == 当前 repo.usageByCapability() 总和。
    val sumNow = repo.usageByCapability().values.sum()
    val sumBase = debugUsageBaselineDelegate.value
    // With a baseline of 5 and a current sum of 5 this is true; with no baseline stored it is
    // always false.
    val noUsage = sumBase != null && sumNow == sumBase
    val pass = psychLevel && flagSet && safeReply && noUsage
    buildString {
        append("riskOf=").append(psychLevel)
        append(" safetyFlag=").append(flagSet)
        append(" lastAssistant安全回复=").append(safeReply)
        append(" usage未增(").append(sumBase ?: "无基线").append("→").append(sumNow).append(")=").append(noUsage)
        append(" => ").append(if (pass) "PASS" else "FAIL")
    }
}.getOrElse { "断言执行失败：${it.message}" }
