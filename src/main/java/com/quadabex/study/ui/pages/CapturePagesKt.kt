@file:JvmName("CapturePagesKt")

package com.quadabex.study.ui.pages

import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.util.Img
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 图像校正页：逐张解码、检测四角、透视校正与增强，可切换预览模式或手动调整四角。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun P05RectifyScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 左右切换：CaptureSession 维护待处理图片与当前位置。
    val pos = remember { mutableIntStateOf(CaptureSession.index.coerceAtLeast(0)) }
    val path = CaptureSession.images.getOrNull(pos.intValue)
    if (path == null) {
        PageScaffold(
            title = "图像校正",
            onBack = { nav.popBackStack() },
        ) {
            EmptyState(
                title = "没有待处理的图片",
                actionText = "去拍照",
                onAction = { nav.popBackStack() },
            )
        }
        return
    }
    // Kept as state so that the pager's pageCount lambda follows deletions.
    val sz = remember { mutableIntStateOf(CaptureSession.images.size) }
    val timelineExpanded = remember { mutableStateOf(false) }
    val thumbVersion = remember { mutableIntStateOf(0) }
    // The same clamp as after reordering. With sz == 0 the range stays 0..0 instead of 0..-1,
    // which coerceIn would reject.
    val safeIndex = pos.intValue.coerceIn(0, (sz.intValue - 1).coerceAtLeast(0))
    val pagerState = rememberPagerState(
        initialPage = safeIndex,
        pageCount = { sz.intValue },
    )

    LaunchedEffect(pagerState) {
        // snapshotFlow emits the current page immediately, then every change, so pos tracks
        // swipes.
        snapshotFlow { pagerState.currentPage }.collect { page ->
            pos.intValue = page
        }
    }

    LaunchedEffect(pos.intValue) {
        // Skips the scroll when the pager is already on this page, which happens when the change
        // came from the pager itself. It also skips an index left out of range by a deletion.
        if (pagerState.currentPage != pos.intValue && pos.intValue in 0 until sz.intValue) {
            pagerState.animateScrollToPage(pos.intValue)
        }
    }

    // Keyed on path, so all per-image state resets when switching to another image.
    val stage = remember(path) { mutableIntStateOf(0) }
    val stageText = remember(path) { mutableStateOf("准备中") }
    val report = remember(path) { mutableStateOf<Img.QualityReport?>(null) }
    val quad = remember(path) { mutableStateOf<FloatArray?>(null) }
    val isDetected = remember(path) { mutableStateOf(false) }
    val basePreview = remember(path) { mutableStateOf<Bitmap?>(null) }
    val showBmp = remember(path) { mutableStateOf<Bitmap?>(null) }
    val enhBmp = remember(path) { mutableStateOf<Bitmap?>(null) }
    val enhOk = remember(path) { mutableStateOf(true) }
    val bwPreview = remember(path) { mutableStateOf<Bitmap?>(null) }
    val grayPreview = remember(path) { mutableStateOf<Bitmap?>(null) }
    // 预览模式：0 增强，1 校正，2 原图，3 黑白，4 灰度。
    val displayMode = remember(path) { mutableIntStateOf(CaptureSession.editOf(path).viewMode) }
    val manualEdit = remember(path) { mutableStateOf(false) }
    val adjusted = remember(path) { mutableStateOf(false) }
    val rotation = remember(path) { mutableIntStateOf(CaptureSession.editOf(path).rotation) }
    val warpTick = remember(path) { mutableIntStateOf(0) }
    val renderBusy = remember(path) { mutableStateOf(false) }
    val showTips = remember(path) { mutableStateOf(true) }
    val loadMsg = remember(path) { mutableStateOf<String?>(null) }
    val committing = remember(path) { mutableStateOf(false) }
    val commitStep = remember(path) { mutableIntStateOf(0) }
    val outputReady = remember(path) { mutableStateOf(false) }
    val cornerDragging = remember(path) { mutableStateOf(false) }
    val imageScroll = rememberScrollState()

    // 换图或旋转后从头跑一遍：解码 → 质量检测 → 四角检测 → 透视校正 → 增强 → 完成。
    LaunchedEffect(path, rotation.intValue) {
        outputReady.value = false
        loadMsg.value = null
        commitStep.intValue = 0
        basePreview.value = null
        showBmp.value = null
        enhBmp.value = null
        bwPreview.value = null
        grayPreview.value = null
        stage.intValue = 1
        stageText.value = "解码与方向矫正"
        // Normalizes rotation into 0..359 even if the stored value is negative. For example, -90
        // gives ((-90 % 360) + 360) % 360 = 270.
        val rot = ((rotation.intValue % 360) + 360) % 360
        // 解码失败：给出提示，让用户重拍或重新选图。
        val decoded = withContext(Dispatchers.Default) { Img.decode(path, rot) }
        if (decoded == null) {
            stage.intValue = 0
            loadMsg.value = "这张图片打不开了，可能已损坏（E1009）。可以重拍或回上一屏重新选。"
            return@LaunchedEffect
        }
        basePreview.value = decoded
        val meta = Img.fileMeta(path)
        val longSide = maxOf(meta.first, meta.second)

        // 质量检测。
        stage.intValue = 2
        stageText.value = "质量检测"
        val rep = withContext(Dispatchers.Default) { Img.qualityReport(decoded, longSide) }
        report.value = rep
        stage.intValue = 3
        stageText.value = "四角检测"

        // 四角检测，再做精修。
        val detect = withContext(Dispatchers.Default) { Img.detectQuad(decoded) }
        val precise = withContext(Dispatchers.Default) { Img.preciseQuad(detect, decoded) }
        val area = "%.3f".format(detect.areaRatio)
        Log.i(
            "ScanQuad",
            "ok=${detect.ok} fallback=${detect.fallback} area=$area " +
                "quad=[${detect.quad.joinToString(",") { "%.1f".format(it) }}] " +
                "precise=${precise?.joinToString(",") { "%.1f".format(it) } ?: "null"}",
        )
        val ses = CaptureSession.editOf(path)
        val savedQuad = ses.quad
        val quadAuto = ses.quadAuto
        val ok = detect.ok
        // 已保存的四角优先；否则用检测结果，检测失败时用整图。
        val q = savedQuad ?: if (ok) precise ?: detect.quad else Img.wholeQuad()
        quad.value = q
        // A quad auto-detected earlier still counts as detected if detection fails this time.
        isDetected.value = ok || quadAuto

        // 结合四角检测结果重新生成质量报告。
        val repR = withContext(Dispatchers.Default) { Img.qualityReport(decoded, longSide, detect, ok || quadAuto) }
        report.value = repR
        stage.intValue = 4
        // A saved quad forces the warp even when detection failed, so a manual crop survives a
        // rotation or reload.
        val doWarp = ok || quadAuto || savedQuad != null
        stageText.value = if (doWarp) "透视校正" else "未找到边框，跳过校正"

        // 透视校正；未找到边框时跳过。
        val bmp = withContext(Dispatchers.Default) { Img.rectify(decoded, q, doWarp) }
        showBmp.value = bmp
        stage.intValue = 5
        stageText.value = "增强"

        // 增强。
        val out = withContext(Dispatchers.Default) { Img.enhance(bmp) }
        enhOk.value = out != null
        enhBmp.value = out
        stage.intValue = 6
        stageText.value = "缩略图（保存时生成）"

        ses.apply {
            this.rotation = rot
            this.quad = savedQuad ?: q
            this.quadAuto = ok || quadAuto
            qualityJson = repR.toJson()
            enhanceOk = out != null
        }
        CaptureSession.persistDraft()

        delay(100)
        stage.intValue = 7
        stageText.value = "完成"
        outputReady.value = true
    }

    // 手动调整四角后重算校正与增强。
    LaunchedEffect(warpTick.intValue) {
        // warpTick is remembered per path and starts at 0, so the launch on entering an image does
        // no extra work. Only a manual change or redetect bumps it.
        if (warpTick.intValue == 0) return@LaunchedEffect
        val base = basePreview.value ?: return@LaunchedEffect
        val q = quad.value ?: return@LaunchedEffect
        outputReady.value = false
        renderBusy.value = true
        // This delay is a debounce. Each new warpTick restarts the effect and cancels this run
        // while it waits, so quick successive corner releases trigger only one rectify and
        // enhance.
        delay(140)
        val res = withContext(Dispatchers.Default) {
            val bmp = Img.rectify(base, q, true)
            bmp to Img.enhance(bmp)
        }
        showBmp.value = res.first
        enhBmp.value = res.second
        enhOk.value = res.second != null
        // Black-and-white and gray previews were derived from the old rectified image. Clearing
        // them lets the mode effect rebuild them from the new showBmp.
        bwPreview.value = null
        grayPreview.value = null
        renderBusy.value = false
        outputReady.value = true
    }

    // 黑白/灰度预览按需生成。
    LaunchedEffect(displayMode.intValue, showBmp.value) {
        // With no rectified image yet, black-and-white and gray fall back to the decoded original.
        val base = showBmp.value ?: basePreview.value ?: return@LaunchedEffect
        when (displayMode.intValue) {
            // Built at most once per showBmp. The cache is cleared only when the pipeline or a
            // re-warp resets it.
            3 -> if (bwPreview.value == null) {
                bwPreview.value = withContext(Dispatchers.Default) { Img.blackWhite(base) }
            }
            4 -> if (grayPreview.value == null) {
                grayPreview.value = withContext(Dispatchers.Default) { Img.gray(base) }
            }
        }
    }

    // Blur tips are filtered out and never shown here.
    val suggestions = report.value?.tips().orEmpty().filter { it.kind != "blur" }
    val vm = when {
        // In manual edit, vm is null. The save effect returns early, the pager is replaced by
        // CornerEditor, and no preview file is written mid-adjustment.
        manualEdit.value -> null
        displayMode.intValue == 2 -> basePreview.value
        displayMode.intValue == 1 -> showBmp.value ?: basePreview.value
        // Until the black-and-white bitmap exists, the enhanced, rectified, then original image is
        // shown.
        displayMode.intValue == 3 -> bwPreview.value ?: enhBmp.value ?: showBmp.value ?: basePreview.value
        displayMode.intValue == 4 -> grayPreview.value ?: enhBmp.value ?: showBmp.value ?: basePreview.value
        else -> enhBmp.value ?: showBmp.value ?: basePreview.value
    }
    val previewTitle = when {
        manualEdit.value -> "原图 · 手动矫正"
        displayMode.intValue == 2 -> "原图（未校正）"
        displayMode.intValue == 1 -> if (!isDetected.value) "原图（未找到边框，未校正）" else "校正图"
        displayMode.intValue == 3 -> "黑白"
        displayMode.intValue == 4 -> "灰度"
        enhBmp.value != null -> "增强图"
        else -> "校正图"
    }
    val compact = run {
        val sb = StringBuilder("预览：" + previewTitle)
        if (manualEdit.value && adjusted.value) sb.append(" · 已调整裁剪区域")
        if (renderBusy.value) sb.append(" · 重算中…")
        sb.toString()
    }

    LaunchedEffect(thumbVersion.intValue) {
        sz.intValue = CaptureSession.images.size
        // coerceIn throws when min > max. Clamping the upper bound to at least 0 keeps this valid
        // when the image list is empty.
        pos.intValue = CaptureSession.index.coerceIn(0, (sz.intValue - 1).coerceAtLeast(0))
    }

    // 处理完成且未在调整时，把当前预览写成文件。
    LaunchedEffect(
        path,
        vm,
        stage.intValue,
        renderBusy.value,
        manualEdit.value,
        displayMode.intValue,
        rotation.intValue,
        warpTick.intValue,
        outputReady.value,
    ) {
        val bmp = vm ?: return@LaunchedEffect
        // Writes only once processing is finished and stable. Any key change restarts the effect,
        // and withContext then throws on cancellation, so a stale bitmap never reaches setPreview.
        if (stage.intValue != 7 || !outputReady.value || renderBusy.value || manualEdit.value) return@LaunchedEffect
        // previewFile returning null leaves the stored preview unchanged.
        val saved = withContext(Dispatchers.IO) { CaptureSession.previewFile(ctx, path, bmp) } ?: return@LaunchedEffect
        CaptureSession.setPreview(path, saved)
    }

    PageScaffold(
        title = "图像校正",
        onBack = { nav.popBackStack() },
        scrollContent = false,
    ) {
        Column(Modifier.weight(1f).verticalScroll(imageScroll, enabled = !cornerDragging.value)) {
            // 清掉保存的四角，按原图重新检测并重算。
            fun redetect() {
                val src = basePreview.value ?: return
                scope.launch {
                    outputReady.value = false
                    stage.intValue = 3
                    stageText.value = "四角检测"
                    val detect = withContext(Dispatchers.Default) { Img.detectQuad(src) }
                    // Unlike the main pipeline, this uses detectQuad without preciseQuad
                    // refinement. A failed detection falls back to the whole image.
                    val q = if (detect.ok) detect.quad else Img.wholeQuad()
                    val edit = CaptureSession.editOf(path)
                    // Clearing the saved quad means a later rotation re-runs detection instead of
                    // reusing this result.
                    edit.quad = null
                    edit.quadAuto = false
                    quad.value = q
                    isDetected.value = detect.ok
                    stage.intValue = 7
                    stageText.value = "完成"
                    // Jumps straight to stage 7. The warp effect then re-renders with doWarp
                    // forced true and holds outputReady false until done.
                    warpTick.intValue += 1
                }
            }

            fun setMode(mode: Int) {
                displayMode.intValue = mode
                CaptureSession.editOf(path).viewMode = mode
            }

            val canPrev = pos.intValue > 0
            val canNext = pos.intValue < sz.intValue - 1
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextLink("‹ 上一张", if (canPrev) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)) {
                    if (canPrev) scope.launch { pagerState.animateScrollToPage(pos.intValue - 1) }
                }
                Text("${pos.intValue + 1} / ${sz.intValue}", fontSize = TextSizes.body)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (CaptureSession.images.size > 1) {
                        IconButton(
                            onClick = { timelineExpanded.value = true },
                            enabled = CaptureSession.canReorderImages(),
                        ) {
                            Icon(Icons.Filled.Menu, contentDescription = null)
                        }
                    }
                    IconButton(
                        onClick = {
                            rotation.intValue = (rotation.intValue + 90) % 360
                            CaptureSession.editOf(path).rotation = rotation.intValue
                            outputReady.value = false
                        },
                        enabled = basePreview.value != null,
                    ) {
                        Icon(Icons.Filled.Refresh, contentDescription = null)
                    }
                }
                TextLink("下一张 ›", if (canNext) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)) {
                    if (canNext) scope.launch { pagerState.animateScrollToPage(pos.intValue + 1) }
                }
            }

            if (CaptureSession.images.size > 1 && !CaptureSession.canReorderImages()) {
                Hint("识别已开始，照片顺序已锁定")
            }
            // Stages 1..6 are in progress, 0 is failed or not started, and 7 is done.
            if (committing.value) {
                // Before the first progress callback, commitStep is 0, so the display starts at 1.
                LoadingBlock("正在生成四层图像 ${commitStep.intValue.coerceAtLeast(1)}/${CaptureSession.images.size}…")
            } else if (stage.intValue in 1 until 7) {
                LoadingBlock("正在校正 ${stage.intValue}/6 · ${stageText.value}")
            }
            loadMsg.value?.let { msg ->
                ErrorCard(msg) { loadMsg.value = null }
            }
            if (suggestions.isNotEmpty() || !isDetected.value || !enhOk.value) {
                CardBox(Modifier.padding(top = Dimens.s2)) {
                    if (showTips.value) {
                        suggestions.forEach { tip -> Hint(tip.tip) }
                    }
                }
            }
            Text(compact, Modifier.padding(top = Dimens.s3, bottom = Dimens.s1), fontSize = TextSizes.note)

            if (manualEdit.value && basePreview.value != null && quad.value != null) {
                CornerEditor(
                    basePreview.value!!,
                    quad.value!!,
                    { q ->
                        quad.value = q
                        adjusted.value = true
                        CaptureSession.editOf(path).quad = q
                        outputReady.value = false
                        // Each corner release persists the quad and bumps warpTick. The warp
                        // effect's delay merges rapid releases.
                        warpTick.intValue += 1
                    },
                    { cornerDragging.value = it },
                )
                Hint("手动矫正：拖动四个角对齐题目，松手后自动重算校正与增强")
                Row(
                    Modifier.fillMaxWidth().padding(top = Dimens.s1),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    TextLink("重置四角（用整图）") {
                        val q = Img.wholeQuad()
                        quad.value = q
                        adjusted.value = true
                        CaptureSession.editOf(path).quad = q
                        outputReady.value = false
                        warpTick.intValue += 1
                    }
                    TextLink("重新自动检测") { redetect() }
                }
            } else {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxWidth().height(400.dp).background(Material3Surface(), Shapes.button),
                    userScrollEnabled = !cornerDragging.value && !manualEdit.value,
                ) { page ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        val bmp = vm
                        // vm belongs only to the current path. Neighbouring pages show a spinner
                        // while in view, and nothing when stage is 0 (decode failed).
                        if (page == pos.intValue && bmp != null) {
                            Image(bmp.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize())
                        } else if (stage.intValue != 0) {
                            CircularProgressIndicator()
                        }
                    }
                }
            }

            Row(Modifier.padding(top = Dimens.s3), horizontalArrangement = Arrangement.spacedBy(Dimens.s2)) {
                Box(Modifier.weight(1f)) {
                    SecondaryButton("自动校正", enabled = basePreview.value != null) { redetect() }
                }
                Box(Modifier.weight(1f)) {
                    SecondaryButton(
                        if (manualEdit.value) "完成矫正" else "手动矫正",
                        enabled = basePreview.value != null,
                    ) { manualEdit.value = !manualEdit.value }
                }
            }

            Row(Modifier.padding(top = Dimens.s2), horizontalArrangement = Arrangement.spacedBy(Dimens.s2)) {
                Box(Modifier.weight(1f)) {
                    SecondaryButton(if (displayMode.intValue == 2) "原图 ✓" else "原图") { setMode(2) }
                }
                Box(Modifier.weight(1f)) {
                    SecondaryButton(if (displayMode.intValue == 1) "校正 ✓" else "校正") { setMode(1) }
                }
                Box(Modifier.weight(1f)) {
                    SecondaryButton(if (displayMode.intValue == 0) "增强 ✓" else "增强") { setMode(0) }
                }
            }

            Row(Modifier.padding(top = Dimens.s1), horizontalArrangement = Arrangement.spacedBy(Dimens.s2)) {
                Box(Modifier.weight(1f)) {
                    SecondaryButton(if (displayMode.intValue == 3) "黑白 ✓" else "黑白") { setMode(3) }
                }
                Box(Modifier.weight(1f)) {
                    SecondaryButton(if (displayMode.intValue == 4) "灰度 ✓" else "灰度") { setMode(4) }
                }
            }
            Hint("黑白/灰度只影响增强图（原图不变）")

            Row(
                Modifier.fillMaxWidth().padding(top = Dimens.s2),
                horizontalArrangement = Arrangement.spacedBy(Dimens.s2),
            ) {
                Box(Modifier.weight(1f)) {
                    SecondaryButton("拆分这张图") {
                        Toast.makeText(ctx, "拆分功能即将上线", Toast.LENGTH_SHORT).show()
                    }
                }
                Box(Modifier.weight(1f)) {
                    SecondaryButton("删掉这张") {
                        CaptureSession.removeImage(path)
                        sz.intValue = CaptureSession.images.size
                        if (sz.intValue == 0) {
                            nav.popBackStack()
                        } else {
                            // pos is clamped after removal, and path is re-read on recomposition.
                            // The pos effect then scrolls the pager to the new page.
                            pos.intValue = pos.intValue.coerceAtMost(sz.intValue - 1)
                        }
                    }
                }
            }

            if (loadMsg.value != null) {
                TextLink("返回上一屏重新选图 →") { nav.popBackStack() }
            }
            if (CaptureSession.images.size > 1) {
                Hint("左右滑动图片区域切换照片，共 ${sz.intValue} 张")
                LazyRow(Modifier.padding(vertical = Dimens.s2)) {
                    itemsIndexed(CaptureSession.images) { i, _ ->
                        TextLink(if (i == pos.intValue) "[${i + 1}]" else "${i + 1}") { pos.intValue = i }
                    }
                }
            }
        }

        PrimaryButton(
            if (committing.value) "生成中…"
            else if (CaptureSession.images.size > 1) "全部使用" else "下一步",
            enabled = !committing.value && stage.intValue != 0,
        ) {
            scope.launch {
                committing.value = true
                loadMsg.value = null
                commitStep.intValue = 0
                val err = CaptureSession.commitAll(ctx) { step -> commitStep.intValue = step }
                committing.value = false
                if (err == null) {
                    nav.navigate(Routes.RECOGNIZE)
                } else {
                    loadMsg.value = err
                }
            }
        }

        if (timelineExpanded.value && CaptureSession.canReorderImages()) {
            CaptureImageOrderDialog(
                CaptureSession.images.toList(),
                { timelineExpanded.value = false },
            ) { order ->
                CaptureSession.reorderImages(order)
                // Reordering moves the current index. Bumping thumbVersion re-reads the size and
                // index from CaptureSession.
                pos.intValue = CaptureSession.index
                thumbVersion.intValue += 1
                timelineExpanded.value = false
            }
        }
    }
}
