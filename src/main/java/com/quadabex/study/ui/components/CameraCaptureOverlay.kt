/*
 * Full-screen capture layer, plus the per-frame helpers behind its page outline. The composable
 * keeps all UI state in remembered holders and hands getters and setters for them to
 * CameraBindingEffect, which runs inside a DisposableEffect tied to the lifecycle owner. The
 * shutter first focuses on the preview centre, then saves a JPEG and passes busy, the shot list
 * and the count to ShotSaveCallback. scanFrame turns one analysis frame into a ScanReport: it
 * downsamples, rotates, detects corners, maps them to view fractions and smooths them with
 * DocQuadTracker. The small functions after it compare quads and summarise timing samples.
 */
package com.quadabex.study.ui.components

import android.os.SystemClock
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.compose.ui.platform.LocalLifecycleOwner
import com.quadabex.study.util.Img
import com.quadabex.study.util.uuid
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 拍题相机层：CameraX 预览 + 实时文档四边形框 + 三分线 + 触屏对焦，快门存 JPEG 到 images/tmp，
 * 底部列出最近几张（可删、可点开查看），「完成」关闭。
 */
@Composable
fun CameraCaptureOverlay(
    onFinish: () -> Unit,
    onCapture: (File) -> Unit,
    onDelete: (File) -> Unit,
    photos: List<File>,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Remembered so that the AndroidView factory and the metering-point factory use the same view
    // across recompositions.
    val previewView = remember { PreviewView(context) }
    val preview = remember { Preview.Builder().build() }
    val analysis = remember {
        // Keeping only the latest frame means frames that arrive while one is still being analysed
        // are dropped rather than queued.
        ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
    }
    // Created once for this composable, so its smoothing history survives recomposition and
    // carries over from frame to frame.
    val tracker = remember { DocQuadTracker() }
    val camera = remember { mutableStateOf<Camera?>(null) }
    val capture = remember { mutableStateOf<ImageCapture?>(null) }
    val ready = remember { mutableStateOf(false) }
    // busy is raised on the shutter tap and passed, together with hint, shots and shotCount, to
    // ShotSaveCallback. While busy is true, the shutter is grey and cannot be clicked.
    val busy = remember { mutableStateOf(false) }
    val hint = remember { mutableStateOf("把题目放进框里，对准后按快门") }
    val tapSeq = remember { mutableIntStateOf(0) }
    val focusTap = remember { mutableStateOf<FocusTap?>(null) }
    val docQuad = remember { mutableStateOf<FloatArray?>(null) }
    val docAlpha = remember { mutableFloatStateOf(0f) }
    val viewer = remember { mutableStateOf<File?>(null) }
    // Seeded from photos only on first composition; because remember has no key, later changes to
    // photos do not reach this list.
    val shots = remember { mutableStateListOf<File>().apply { addAll(photos) } }
    // Starts at zero even when photos already has entries. The shown code hands it only to
    // ShotSaveCallback and the finish label.
    val shotCount = remember { mutableStateOf(0) }

    // Keyed on the lifecycle owner, so the binding is torn down and rebuilt if the owner changes.
    // Getters such as busy and viewer let the binding read current values rather than a snapshot.
    // A new single-thread executor is created each time the effect runs.
    DisposableEffect(lifecycleOwner) {
        CameraBindingEffect(
            context, preview, previewView, camera,
            { hint.value = it }, { tapSeq.intValue }, { tapSeq.intValue = it }, { focusTap.value = it },
            { busy.value }, { viewer.value }, tracker,
            { docQuad.value = it }, { docAlpha.floatValue = it },
            lifecycleOwner, analysis, Executors.newSingleThreadExecutor(),
            { capture.value = it }, { ready.value = it },
        ).invoke(this)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        Canvas(Modifier.fillMaxSize()) {
            CameraCaptureOverlayGrid(this)
            // Quad values are x,y pairs in fractions of the view, so q[0] = 0.25 on a
            // 1080-pixel-wide canvas puts the first corner at x = 270.
            docQuad.value?.let { q ->
                val path = Path().apply {
                    moveTo(q[0] * size.width, q[1] * size.height)
                    for (i in 1..3) lineTo(q[i * 2] * size.width, q[i * 2 + 1] * size.height)
                    close()
                }
                drawPath(path, Color(0xFF00C853).copy(alpha = docAlpha.floatValue), style = Stroke(3.dp.toPx()))
            }
            // The focus tap position is drawn without scaling, so it is in canvas pixels, unlike
            // the quad.
            focusTap.value?.let { drawCircle(Color(0xFFFFC400), 28.dp.toPx(), Offset(it.x, it.y), style = Stroke(2.dp.toPx())) }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(12.dp)) {
            Text(hint.value, color = Color.White)
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                shots.forEach { file ->
                    Box(Modifier.size(56.dp).clickable { viewer.value = file }) {
                        // Keyed on the file, so each thumbnail is decoded once rather than on
                        // every recomposition.
                        val thumb = remember(file) { decodeShotThumbnail(file) }
                        if (thumb != null) Image(thumb.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        // The delete badge removes the file from the local list before calling
                        // onDelete, so the thumbnail leaves the strip whatever the callback does.
                        Canvas(
                            Modifier.align(Alignment.TopEnd).size(18.dp).background(Color.Black.copy(alpha = 0.6f), CircleShape)
                                .semantics(properties = ShotCardDeleteSemantics)
                                .clickable { shots.remove(file); onDelete(file) },
                            onDraw = ShotCardCross,
                        )
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onFinish) { Text(if (shotCount.value > 0) "完成（${shotCount.value}）" else "完成", color = Color.White) }
                Box(
                    Modifier.size(68.dp).border(4.dp, Color.White, CircleShape)
                        .background(if (ready.value && !busy.value) Color.White.copy(alpha = 0.85f) else Color.Gray, CircleShape)
                        .clickable(enabled = ready.value && !busy.value) {
                            // Until the binding supplies an ImageCapture, the tap returns early
                            // and busy stays unchanged.
                            val imageCapture = capture.value ?: return@clickable
                            busy.value = true
                            hint.value = "拍照中，别动…"
                            // A unique name under files/images/tmp; missing parent folders are
                            // created before the camera writes the file.
                            val file = File(context.filesDir, "images/tmp/cap_${uuid()}.jpg").apply { parentFile?.mkdirs() }
                            // Runs on the composition scope; the focus wait moves to the IO
                            // dispatcher so that it does not block the main thread.
                            scope.launch {
                                // 先在画面中心对焦（最多等 1.5 秒），对焦失败也照常拍
                                camera.value?.let { cam ->
                                    val point = previewView.meteringPointFactory.createPoint(previewView.width / 2f, previewView.height / 2f)
                                    val future = cam.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
                                    withContext(Dispatchers.IO) { awaitFocusResult(future) }
                                }
                                // The main executor runs the save callback on the main thread,
                                // where it can update Compose state and the hint directly.
                                imageCapture.takePicture(
                                    ImageCapture.OutputFileOptions.Builder(file).build(),
                                    ContextCompat.getMainExecutor(context),
                                    ShotSaveCallback(busy, shots, file, { hint.value = "已拍 ${shotCount.value} 张，可继续拍"; onCapture(it) }, shotCount, hint),
                                )
                            }
                        },
                )
                Text("最多 5 张预览", color = Color.White.copy(alpha = 0.7f))
            }
        }
        // The viewer covers the whole screen and any tap closes it; the image is decoded once per
        // file with decodeSampled at 1600.
        viewer.value?.let { file ->
            val bmp = remember(file) { decodeSampled(file, 1600) }
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { viewer.value = null }, contentAlignment = Alignment.Center) {
                if (bmp != null) Image(bmp.asImageBitmap(), "已拍照片", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                Text("点击任意处返回", color = Color.White, modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp))
            }
        }
    }
}

/**
 * 扫一帧：取 Y 平面缩到长边 360 的灰度图，按传感器方向转正，找页面四角，
 * 再按预览的 FILL_CENTER 裁切换算到取景框坐标，交给跟踪器平滑。
 */
internal fun scanFrame(proxy: ImageProxy, viewWidth: Int, viewHeight: Int, tracker: DocQuadTracker, tick: Long): ScanReport {
    // Three timestamps split the cost into conversion (t0 to t1), detection (t1 to t2) and the
    // whole call, which also includes mapping and smoothing.
    val t0 = SystemClock.elapsedRealtime()
    val sw = proxy.width; val sh = proxy.height
    val rot = proxy.imageInfo.rotationDegrees
    val plane = proxy.planes[0]
    val buf = plane.buffer
    // An integer step that brings the long side down to at most 360. A 1280x720 frame gives
    // (1280+359)/360 = 4, so the scan image is 320x180; frames up to 360 keep step 1.
    val step = max(1, (max(sw, sh) + 359) / 360)
    val w = sw / step; val h = sh / step
    // Samples row i/w and column i%w every step pixels using the plane's strides; "and 255" turns
    // the signed byte into a luminance from 0 to 255.
    val gray = IntArray(w * h) { i -> buf.get((i / w) * step * plane.rowStride + (i % w) * step * plane.pixelStride).toInt() and 255 }
    val turned = rot % 180 != 0
    // A rotation of 90 or 270 degrees swaps the upright width and height, so 320x180 becomes
    // 180x320.
    val uw = if (turned) h else w; val uh = if (turned) w else h
    val up = if (rot == 0) gray else IntArray(w * h).also { out ->
        for (y in 0 until h) for (x in 0 until w) {
            // Target position for each source pixel: at 90 degrees with w = 320 and h = 180, the
            // pixel at (0,0) lands at (179,0) in the 180-wide upright image. The else branch
            // covers 270.
            val (nx, ny) = when (rot) {
                90 -> (h - 1 - y) to x
                180 -> (w - 1 - x) to (h - 1 - y)
                else -> y to (w - 1 - x)
            }
            out[ny * uw + nx] = gray[y * w + x]
        }
    }
    val t1 = SystemClock.elapsedRealtime()
    // Corner values are treated as fractions of the upright image, since each is multiplied by uw
    // or uh below; a failed detection leaves found null.
    val found = Img.detectGray(up, uw, uh)?.first
    val t2 = SystemClock.elapsedRealtime()
    // FILL_CENTER：等比放大铺满取景框，多出的部分两边均分裁掉
    val scale = max(viewWidth.toFloat() / uw, viewHeight.toFloat() / uh)
    val dx = (uw * scale - viewWidth) / 2f; val dy = (uh * scale - viewHeight) / 2f
    // Continuing the example, x = 0.5 maps to (658.125 − 118.125)/1080 = 0.5, while x = 0 maps to
    // about −0.109, just outside the view.
    val mapped = found?.let { q -> FloatArray(8) { i -> if (i % 2 == 0) (q[i] * uw * scale - dx) / viewWidth else (q[i] * uh * scale - dy) / viewHeight } }
    // The tracker is given detection time t2 and returns null when it rejects the quad.
    val smoothed = mapped?.let { tracker.accept(it, t2) }
    // Records how the frame ended: no detection, rejected by the tracker, accepted with zero
    // outline alpha, or normal tracking.
    val branch = when {
        mapped == null -> "none"
        smoothed == null -> "reject"
        tracker.lastAlpha == 0f -> "hold"
        else -> "track"
    }
    return ScanReport(
        tick = tick, ok = smoothed != null, quad = smoothed,
        convMs = t1 - t0, scanMs = t2 - t1, procMs = SystemClock.elapsedRealtime() - t0,
        sensorW = sw, sensorH = sh, scanW = w, scanH = h, upW = uw, upH = uh, viewW = viewWidth, viewH = viewHeight,
        rot = rot, branch = branch, diff = tracker.lastDiff, alpha = tracker.lastAlpha,
        timestampNs = proxy.imageInfo.timestamp,
    )
}

/** 两组四角坐标的平均绝对差。 */
internal fun meanAbsDiff(a: FloatArray, b: FloatArray): Float {
    // Only the first eight values, the four x,y pairs, are compared. If every coordinate differs
    // by 0.02 the result is 0.02, and empty input gives 0.
    val n = minOf(a.size, b.size, 8)
    if (n == 0) return 0f
    var s = 0f
    for (i in 0 until n) s += abs(a[i] - b[i])
    return s / n
}

/** 凸、面积不太小、角点没有跑出取景框太多。 */
internal fun isQuadPlausible(q: FloatArray): Boolean =
    q.size >= 8 && q.all { it in -0.1f..1.1f } && Img.isConvex(q) && Img.quadArea(q) >= 0.08f

/** 面积变化在 0.6～1/0.6 倍之内。 */
internal fun areaSimilar(a: FloatArray, b: FloatArray): Boolean {
    val x = Img.quadArea(a); val y = Img.quadArea(b)
    // A quad with zero or negative area on either side counts as not similar.
    if (x <= 0f || y <= 0f) return false
    val r = x / y
    // Example: areas 0.3 and 0.2 give 1.5, which is inside 0.6 to about 1.667, so the result is
    // true; 0.3 and 0.15 give 2.0, so it is false.
    return r in 0.6f..(1f / 0.6f)
}

/**
 * Integer division truncates, so [3, 4] gives 3; an empty list gives 0.
 */
internal fun mean(samples: List<Long>): Long = if (samples.isEmpty()) 0 else samples.sum() / samples.size

/**
 * Nearest-rank index into a sorted copy: with 20 samples the index is (19*95)/100 = 18, the 19th
 * smallest. A single sample is its own p95.
 */
internal fun p95(samples: List<Long>): Long =
    if (samples.isEmpty()) 0 else samples.sorted()[((samples.size - 1) * 95) / 100]
