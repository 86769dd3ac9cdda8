/*
 * Connects CameraX to a Compose preview: when the effect runs, it binds preview, full-quality JPEG
 * capture and frame analysis to the back camera once the provider future completes on the main
 * thread. Taps on the preview start a focus and metering action and publish a tap marker through
 * the callbacks. The analyzer runs on the supplied executor, throttles frames with timestamps kept
 * in the shared DocQuadTracker, and scans each accepted frame. It then posts the quad and timing
 * stats to the main thread. Disposal sets a flag that blocks a late binding, clears the analyzer,
 * unbinds the camera and shuts the executor down.
 */
package com.quadabex.study.ui.components

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.ExecutorService
import kotlin.math.abs

/**
 * CameraCaptureOverlay 的相机绑定副作用：绑定预览/拍照/分析用例，处理触屏对焦与逐帧文档四边形扫描，
 * 释放时清除分析器、解绑相机并关闭分析线程池。
 *
 * 闭包变量全部作为构造参数注入，`invoke(scope: DisposableEffectScope)` 返回 DisposableEffectResult。
 */
internal class CameraBindingEffect(
    private val context: Context,
    private val previewUseCase: Preview,
    private val previewView: PreviewView,
    private val cameraStateState: MutableState<Camera?>,
    private val setHintAction: (String) -> Unit,
    private val getTapSeqState: () -> Int,
    private val setTapSeqAction: (Int) -> Unit,
    private val setFocusTapAction: (FocusTap?) -> Unit,
    private val isBusyState: () -> Boolean,
    private val getViewerState: () -> File?,
    private val docQuadTracker: DocQuadTracker,
    private val setDocQuadAction: (FloatArray?) -> Unit,
    private val setDocAlphaAction: (Float) -> Unit,
    private val lifecycleOwner: LifecycleOwner?,
    private val analysisUseCase: ImageAnalysis,
    private val analysisExecutor: ExecutorService,
    private val setCaptureAction: (ImageCapture) -> Unit,
    private val setCameraReadyAction: (Boolean) -> Unit
) : (DisposableEffectScope) -> DisposableEffectResult {

    /**
     * Does all setup synchronously except the binding, which waits for the provider future; the
     * returned result undoes it in reverse.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // 拿到后才赋值；释放时只解绑已取得的 provider，不阻塞等待
        var cameraProvider: ProcessCameraProvider? = null
        // 释放后置位；provider 晚到时不再绑定
        var disposed = false
        // The surface provider is attached before binding so the preview has a target as soon as
        // the camera starts.
        previewUseCase.setSurfaceProvider(previewView.surfaceProvider)
        // The capture use case is new on each run and is handed out through setCaptureAction only
        // after binding succeeds.
        val captureUseCase = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setJpegQuality(100)
            .build()
        // 触屏对焦：抬起时在触点对焦并测光，3 秒后自动取消；同时在预览上点亮对焦点标记。
        previewView.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP) {
                // Failures in building or starting the focus action are swallowed, so the hint and
                // marker below still update even when no camera is bound yet.
                runCatching {
                    val point = previewView.meteringPointFactory.createPoint(event.x, event.y)
                    val action = FocusMeteringAction.Builder(
                        point,
                        FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
                    )
                        .setAutoCancelDuration(3, java.util.concurrent.TimeUnit.SECONDS)
                        .build()
                    // The safe call skips focusing while the camera state is still null, for
                    // example before the provider has bound.
                    cameraStateState.value?.cameraControl?.startFocusAndMetering(action)
                }
                setHintAction("已对焦，拿稳")
                // 点亮对焦点标记（复用 focusTap 动画），告知用户对焦落点
                setTapSeqAction(getTapSeqState() + 1)
                // The counter is read back after the increment, so each tap gets a new sequence
                // value, for example 4 becomes 5, which lets the marker replay for repeated taps
                // at the same point.
                setFocusTapAction(FocusTap(event.x, event.y, getTapSeqState()))
            }
            // Returning true consumes every touch event, so no other touch handling on the preview
            // sees it.
            true
        }
        val analyzer = ImageAnalysis.Analyzer { proxy ->
            try {
                // A monotonic clock, so the 120ms gap cannot go negative if wall time changes.
                val nowMs = SystemClock.elapsedRealtime()
                // 限频：只在非忙碌、无查看态且距上次扫描 ≥120ms 时处理新帧；
                // 每帧必 proxy.close()，不管跳不跳过。
                if (!isBusyState() && getViewerState() == null &&
                    (nowMs - docQuadTracker.lastScanAt) >= 120L
                ) {
                    // The timestamp is taken before the size check, so a frame that arrives while
                    // the view is still unmeasured also pushes the next attempt back by 120ms.
                    docQuadTracker.lastScanAt = nowMs
                    val vw = previewView.width
                    val vh = previewView.height
                    if (vw > 0 && vh > 0) {
                        docQuadTracker.tick += 1
                        // Zero on the first scan. Otherwise it is the gap between scan starts:
                        // lastCommitAt 1000 and nowMs 1130 give 130.
                        val sinceCommit = if (docQuadTracker.lastCommitAt > 0L)
                            nowMs - docQuadTracker.lastCommitAt else 0L
                        val report = scanFrame(
                            proxy = proxy,
                            viewWidth = vw,
                            viewHeight = vh,
                            tracker = docQuadTracker,
                            tick = docQuadTracker.tick
                        )
                        // The commit time is recorded as the scan start on the analysis thread,
                        // not as the moment the main thread applies the result.
                        docQuadTracker.lastCommitAt = nowMs
                        // 提交 UI 放主线程——Compose MutableState 不跨线程直碰。
                        mainExecutor.execute {
                            // 主线程接收时刻，用于计算扫描起点到提交的耗时
                            val now = SystemClock.elapsedRealtime()
                            // A null quad leaves the previous quad and alpha in place instead of
                            // clearing them.
                            if (report.quad != null) {
                                setDocQuadAction(report.quad)
                                setDocAlphaAction(1f)
                            }
                            // age：该帧曝光年龄；时间戳有效且落在 0..3000ms 才记录，否则为 -1
                            val age = if (report.timestampNs > 0L) {
                                // Nanoseconds are converted to milliseconds: a gap of 50_000_000ns
                                // gives 50, while a negative value or one over 3000 is reported as
                                // -1.
                                val a = (SystemClock.elapsedRealtimeNanos() - report.timestampNs) / 1_000_000L
                                if (a in 0..3000L) a else -1L
                            } else -1L
                            // 先累计、后打印
                            docQuadTracker.record(report.procMs, sinceCommit, age)
                            // 每扫出一帧打一行：commit=扫描起点→框提交，age=曝光年龄，gap=两次提交间隔
                            Log.d(
                                "CameraCapture",
                                "SCAN tick=${report.tick} ok=${report.quad != null} " +
                                    "conv=${report.convMs}ms scan=${report.scanMs}ms proc=${report.procMs}ms " +
                                    "commit=${now - nowMs}ms age=${age}ms gap=${sinceCommit}ms " +
                                    "sensor=${report.sensorW}x${report.sensorH} " +
                                    "scan=${report.scanW}x${report.scanH} work=360 " +
                                    "upright=${report.upW}x${report.upH} view=${report.viewW}x${report.viewH} " +
                                    "rot=${report.rot} branch=${report.branch} " +
                                    "diff=${"%.4f".format(report.diff)} alpha=${"%.2f".format(report.alpha)} " +
                                    "quad=${report.quad?.joinToString(",") { "%.4f".format(it) } ?: "-"}"
                            )
                            // Runs after record so any periodic summary includes this frame.
                            docQuadTracker.logStatsIfDue()
                        }
                    }
                }
            } catch (e: Throwable) {
                // 分析异常只记日志，不抛到 CameraX 管线。
                Log.w("CameraCapture", "分析帧异常：${e.message}")
            } finally {
                // Each frame is closed on every path, including skips and exceptions; an unclosed
                // frame stops CameraX from delivering further ones.
                proxy.close()
            }
        }
        // Local copies are captured by the listener and the dispose block.
        val owner = lifecycleOwner
        val analysisUseCaseLocal = analysisUseCase
        val analysisExecutorLocal = analysisExecutor
        providerFuture.addListener({
            // Both the listener and disposal run on the main thread, so this check keeps a
            // provider that arrives late from binding after teardown.
            if (disposed) return@addListener
            runCatching {
                cameraProvider = providerFuture.get()
                // With no lifecycle owner nothing is bound, and the camera-ready flag is never
                // set.
                if (owner == null) {
                    setHintAction("界面状态异常，请重进拍照页")
                } else {
                    // Clears any earlier bindings on this provider so bindToLifecycle does not
                    // fail on use cases that are already bound.
                    cameraProvider?.unbindAll()
                    // 先注册分析器，再绑定
                    analysisUseCaseLocal.setAnalyzer(analysisExecutorLocal, analyzer)
                    // A bind failure is thrown here and reaches onFailure, which shows the
                    // exception message as the hint.
                    val camera = cameraProvider!!.bindToLifecycle(
                        owner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        previewUseCase,
                        captureUseCase,
                        analysisUseCaseLocal
                    )
                    cameraStateState.value = camera
                    setCaptureAction(captureUseCase)
                    setCameraReadyAction(true)
                    // 核对预览流与分析流的宽高比是否一致
                    val pRes = previewUseCase.resolutionInfo?.resolution
                    val aRes = analysisUseCaseLocal.resolutionInfo?.resolution
                    val aspectMatch = if (pRes != null && aRes != null) {
                        // coerceAtLeast(1) avoids dividing by zero. For example, 1920x1080 gives
                        // 1.7778 and 640x480 gives 1.3333, a difference of 0.44, so aspectMatch is
                        // false.
                        val ar = pRes.width.toFloat() / pRes.height.coerceAtLeast(1)
                        val ai = aRes.width.toFloat() / aRes.height.coerceAtLeast(1)
                        abs(ar - ai) < 0.02f
                    } else false
                    Log.i(
                        "CameraCapture",
                        "绑定完成 previewRes=${pRes?.width}x${pRes?.height} " +
                            "analysisRes=${aRes?.width}x${aRes?.height} " +
                            "view=${previewView.width}x${previewView.height} " +
                            "aspectMatch=$aspectMatch"
                    )
                }
            }.onFailure { e ->
                setHintAction("相机打不开：${e.message ?: "未知原因"}")
            }
        }, mainExecutor)
        // Each step of the teardown is wrapped so that a failure cannot stop the executor
        // shutdown. The provider is null if the future never completed, which skips the unbind.
        return scope.onDispose {
            disposed = true
            runCatching { analysisUseCaseLocal.clearAnalyzer() }
            runCatching { cameraProvider?.unbindAll() }
            analysisExecutor.shutdown()
        }
    }
}
