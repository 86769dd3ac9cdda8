/*
 * Hosts the app's single Compose screen and ties app-wide background work to when the activity is
 * visible. onStart sets the foreground flags and starts the learning and memory jobs, and onStop
 * clears the flags and stops those jobs before calling super. onCreate builds the theme from
 * stored settings, shows a loading block until capture drafts are ready, and then shows
 * navigation.
 */
package com.quadabex.study

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.quadabex.study.ai.AiClient
import com.quadabex.study.nav.AppNav
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.theme.Appearance
import com.quadabex.study.ui.theme.QuadabexTheme
import com.quadabex.study.util.SettingsStore

class MainActivity : ComponentActivity() {

    /** 进前台：标记前台，启动学习与记忆任务。 */
    override fun onStart() {
        super.onStart()
        AiClient.setForeground(true)
        app.learningContent.onForeground(true)
        app.learning.start()
        app.memory.start()
    }

    /** 退后台：标记后台，停止记忆与学习任务。 */
    override fun onStop() {
        app.learningContent.onForeground(false)
        AiClient.setForeground(false)
        app.memory.stop()
        app.learning.stop()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The app's one settings store, read outside setContent so recompositions reuse it.
        val deps = app.settings
        setContent {
            // The revision value is the remember key, so the appearance is rebuilt only when it
            // differs from the previous composition's value.
            val key = SettingsStore.revision.value
            val appearance = remember(key) {
                // Missing settings fall back to "system" theme, "standard" font size and motion
                // not reduced.
                Appearance.of(deps.getString("theme", "system"), deps.getString("fontSize", "standard"), deps.getBool("reduceMotion", false))
            }
            QuadabexTheme(appearance) {
                // 等草稿就绪后再进导航；等待出错也照常进入，不阻断 UI。
                val draftsReady by produceState(false) {
                    runCatching { app.captureDrafts.ready.await() }
                    value = true
                }
                if (draftsReady) AppNav() else LoadingBlock()
            }
        }
    }
}
