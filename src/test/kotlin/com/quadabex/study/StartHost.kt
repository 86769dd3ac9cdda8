package com.quadabex.study

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavController
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PdfDocumentStandIn
import stubs.ProviderStandIn
import stubs.StandInKeyStore

/**
 * 启动器：Robolectric 是本应用在这里的宿主。以真实 QuadabexApp 创建并恢复 MainActivity，等界面稳定，
 * 打印屏幕上的文字并写 PNG 截图。由 start.sh 运行（类名不以 Test 结尾，测试运行不会收它）。
 *
 * 选项（按给出顺序执行）：
 * - `--route R`    从当前页打开路由 R（如 `settings`、`detail/<id>`），返回键回到原页；
 * - `--replies F`  先起 AI 供应商替身 stubs.ProviderStandIn（回复文件 F，条目间以单独一行 `---` 分隔），打印其地址；
 * - `--tap T`      点按屏幕上含文字 T 的控件（可多次）；
 * - `--relaunch`   关掉页面再启动一次（之后的启动）；
 * - `--out P`      截图路径，默认 start.png。
 */
object StartHost {
    @JvmStatic
    fun main(args: Array<String>) {
        // JUnitCore passes no arguments to tests, so they travel through a system property joined
        // by the unit-separator character; an argument that itself contains that character would
        // be split.
        System.setProperty("start.args", args.joinToString("\u001f"))
        val result = JUnitCore.runClasses(Run::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Exits with 0 on success and 1 otherwise; each failure's trace has already gone to
        // stderr.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /**
     * The qualifiers fix a 360×760 dp screen at xhdpi (2 px per dp), about 720×1520 px. Native
     * graphics mode makes drawing into the bitmap produce real pixels.
     */
    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = [PdfDocumentStandIn::class])
    class Run {
        /**
         * An empty rule is used because launchApp, not the rule, starts the activity.
         */
        @get:Rule val compose = createEmptyComposeRule()

        /**
         * 等到屏幕文字连续几次不再变化（后台 IO 不在 Compose 的空闲判断内）。Compose 的时钟在宿主里
         * 不随真实时间走，每轮推进同样的时长，启动页的延时跳转才会发生。
         */
        private fun settle(label: String) {
            // A read counts as stable only when it equals the previous one. Three in a row are
            // needed, so at least four rounds (about 800 ms) pass even on a still screen. After 15
            // s the loop gives up and prints whatever was read last.
            var last: List<String>? = null
            var stable = 0
            val until = System.currentTimeMillis() + 15_000
            while (stable < 3 && System.currentTimeMillis() < until) {
                Thread.sleep(200)
                compose.mainClock.advanceTimeBy(200)
                compose.waitForIdle()
                val now = compose.screenTexts()
                if (now == last) stable++ else stable = 0
                last = now
            }
            println("== $label")
            last.orEmpty().forEach { println("  $it") }
        }

        @Test
        fun run() {
            StandInKeyStore.install()
            // With no arguments the split yields one empty string, which the filter removes.
            val args = System.getProperty("start.args").orEmpty().split('\u001f').filter { it.isNotEmpty() }
            // Returns the token after the first occurrence of the flag, or null when the flag is
            // absent or comes last.
            fun opt(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
            opt("--replies")?.let { f ->
                val replies = File(f).readText().split(Regex("(?m)^---$")).map { it.trim('\n') }.filter { it.isNotBlank() }
                println("AI 供应商替身：${ProviderStandIn(replies).start().baseUrl}（key test-key）")
            }
            var scenario: ActivityScenario<MainActivity> = launchApp()
            settle("启动")
            var i = 0
            // Options that take a value advance i past it with ++i; the i++ at the bottom of the
            // loop then moves past the flag. Unknown tokens are ignored.
            while (i < args.size) {
                when (args[i]) {
                    "--tap" -> {
                        // A control below the fold is scrolled into view first, as a person would.
                        compose.waitForText(args[++i]).also { runCatching { it.performScrollTo() } }.performClick()
                        settle("点按 ${args[i]}")
                    }
                    "--relaunch" -> { scenario.close(); scenario = launchApp(); settle("再次启动") }
                    "--route" -> {
                        val route = args[++i]
                        // onActivity runs the navigation on the activity's main thread.
                        scenario.onActivity { appNavController(it).navigate(route) }
                        settle("打开 $route")
                    }
                    "--replies", "--out" -> i++
                }
                i++
            }
            // A relative path is resolved against the working directory, and the absolute path is
            // printed.
            val out = File(opt("--out") ?: "start.png").absoluteFile
            scenario.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                // PNG is lossless, so the quality argument of 100 does not affect the output.
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("截图：$out")
            scenario.close()
        }
    }
}

/** 应用的 NavController（导航库 2.8 的路由不再是隐式深链，从外面只能这样打开某条路由），见 [navControllerOf]。 */
fun appNavController(activity: MainActivity): NavController = navControllerOf(activity) ?: error("NavController not found")
