/*
 * Renders four ExpandBlock entries and decides whether each is open by comparing one shared
 * nullable state value with that block's own key. Because the state holds a single string, at most
 * one block reads as open, and null or an unmatched value leaves every block closed. Each block's
 * toggle passes its key and the shared state to toggleOpenedKey.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 关于页使用指南卡片内容：四个可展开的说明块，同一时间按 openedKey 决定展开哪一个。
 */
internal class AboutGuideCardContent(
    private val openedKeyState: MutableState<String?>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
            // remember keeps one lambda per block across recompositions, so ExpandBlock receives a
            // stable onToggle instead of a new lambda on every recomposition.
            ExpandBlock(
                title = "① 怎么拍好一张题",
                isOpen = openedKeyState.value == "shot",
                onToggle = remember { { toggleOpenedKey(openedKeyState, "shot") } },
                body = "把手机端平，题目占画面的 80% 左右；光线均匀，别用闪光灯直射；一次只拍一道题；图形题把图形和条件一起拍进来。拍完可以在校正页拉直、增强，再识别。"
            )
            ExpandBlock(
                title = "② 怎么配 AI",
                isOpen = openedKeyState.value == "ai",
                onToggle = remember { { toggleOpenedKey(openedKeyState, "ai") } },
                body = "我的 → AI 供应商 → 添加供应商 → 选一个服务商（推荐硅基流动或 DeepSeek）→ 粘贴 Key → 拉取模型 → 选默认模型 → 测试并保存。保存后会自动按模型能力填好 7 个能力槽，也可以手动改。"
            )
            ExpandBlock(
                title = "③ 怎么复习",
                isOpen = openedKeyState.value == "review",
                onToggle = remember { { toggleOpenedKey(openedKeyState, "review") } },
                body = "复习 Tab 会按遗忘曲线排出今天该看的题。答对会拉长间隔，答错回到第一天。「我的 → 复习强度」可以整体调紧或放松，已经排好的题不会被重排。"
            )
            ExpandBlock(
                title = "④ 怎么用分析",
                isOpen = openedKeyState.value == "analysis",
                onToggle = remember { { toggleOpenedKey(openedKeyState, "analysis") } },
                body = "攒够 3 道题后，错题分析页会让 AI 归纳出容易反复错的知识点与共同原因，并给出下一步建议；分析结果会存成本地报告，随时可以回看。"
            )
    }
}
