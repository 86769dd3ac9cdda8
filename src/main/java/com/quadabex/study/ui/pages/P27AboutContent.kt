/*
 * Shows the About section: a title with the version text, then three hint lines covering the
 * version, the build number from version.second and notes on where data goes. A long press on the
 * title adds one to the caller-supplied selfTestPresses counter. The fifth press resets the
 * counter and navigates to the selftest route. Earlier presses show a toast with the number of
 * presses still needed.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.TextSizes

// ── 设置 拆分：AboutContent — 「关于」分区。版本号（长按 5 次进入隐藏自检）+ 三条说明。
class P27AboutContent(
    private val versionText: String,
    private val version: Pair<String, Int>,
    private val context: Context,
    private val nav: NavHostController,
    private val selfTestPresses: MutableIntState,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        cardScope.run {
            Text(
                "无悔 $versionText",
                fontSize = TextSizes.pageTitle,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.pointerInput(Unit) {
                    // pointerInput is keyed on Unit, so the gesture detector is not restarted on
                    // recomposition.
                    detectTapGestures(onLongPress = {
                        selfTestPresses.intValue++
                        if (selfTestPresses.intValue >= 5) {
                            // The counter is reset before navigating, so a later visit needs five
                            // fresh long presses.
                            selfTestPresses.intValue = 0
                            context.toastMsg("进入应用自检"); nav.navigate("selftest")
                        } else {
                            // Example: after the second press, 5 - 2 = 3 further presses are
                            // requested.
                            context.toastMsg("再长按 ${5 - selfTestPresses.intValue} 次进入应用自检")
                        }
                    })
                },
            )
            Hint("错过的题，不再重来")
            Hint("版本 $versionText · build ${version.second} · 本地优先 · 数据只存在这台手机")
            Hint("你的题目只会直接发给你自己配置的 AI 供应商：App 不经手、不自建服务器中转。")
        }
    }
}
