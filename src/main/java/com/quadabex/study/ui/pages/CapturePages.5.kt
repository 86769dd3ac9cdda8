package com.quadabex.study.ui.pages

import android.content.Context
import android.graphics.Bitmap
import com.quadabex.study.util.Img
import kotlin.math.abs

/** 角点磁吸：靠近四边则贴边；靠近另一角点在该轴上的坐标则对齐。 */
private fun snapAxis(raw: Float, q: FloatArray, idx: Int, axis: Int, tol: Float): Float {
    // The edge checks come before the corner checks, so an edge wins. For example, with tol 0.02,
    // a raw value of 0.985 becomes 1.
    if (raw < tol) return 0f
    if (raw > 1f - tol) return 1f
    for (j in 0 until 4) {
        if (j == idx) continue
        // q holds interleaved x,y pairs, and axis picks x (0) or y (1).
        val v = q[j * 2 + axis]
        if (abs(raw - v) < tol) return v
    }
    return raw
}

/** 四点按顺序是否凸四边形。 */
private fun isConvexQuad(q: FloatArray): Boolean {
    var pos = false
    var neg = false
    for (i in 0 until 4) {
        val x1 = q[((i + 1) % 4) * 2] - q[i * 2]
        val y1 = q[((i + 1) % 4) * 2 + 1] - q[i * 2 + 1]
        val x2 = q[((i + 2) % 4) * 2] - q[((i + 1) % 4) * 2]
        val y2 = q[((i + 2) % 4) * 2 + 1] - q[((i + 1) % 4) * 2 + 1]
        val cross = x1 * y2 - y1 * x2
        if (cross > 0) pos = true
        if (cross < 0) neg = true
        // Turns in both directions mean the quad is not convex. Collinear points give a zero cross
        // product and set neither flag.
        if (pos && neg) return false
    }
    return true
}

/**
 * 逐张准备「资产」：解码→检测/精细化角点→透视裁切→滤镜→保存原图/裁切/增强层与缩略图。
 * 画质在原图上算。
 * 已有完整产物且「未标脏」则直接复用；edit.dirty 为 true 时重新生成。
 */
private fun prepareAllAssets(context: Context, onProgress: (Int, Int) -> Unit): Boolean {
    val n = CaptureSession.images.size
    if (n == 0) return false
    CaptureSession.images.forEachIndexed { idx, src ->
        onProgress(idx + 1, n)
        val edit = CaptureSession.editOf(src)
        val existing = CaptureSession.layers[src]
        if (existing != null && existing.isComplete && !edit.dirty) return@forEachIndexed

        // Delete the old variant folder before regenerating so no stale files remain.
        existing?.let { Img.deleteVariantDir(it.dir); CaptureSession.layers.remove(src) }

        // 按编辑旋转解码底图，与 quad 坐标系一致
        val original = Img.decodeForEdit(src, 3000, edit.rotation) ?: return false
        val quad = edit.quad
            ?: Img.detectDocQuad(original, 1200).takeIf { it.ok }?.let { d ->
                Img.refineQuadPrecise(original, d.quad) ?: d.quad
            }
            ?: Img.wholeQuad()
        edit.quad = quad
        // Quality is computed only once and kept across later edits.
        if (edit.qualityJson.isEmpty()) edit.qualityJson = Img.quality(original, quad).toJson()

        val (wo, ho) = Img.quadOutputSize(original, quad, 2600)
        val warped = Img.warp(original, quad, wo, ho)
        // 滤镜抛错时 enhanced 为 null，不阻断本页
        val enhanced = runCatching {
            when (edit.filterMode) {
                1 -> Img.enhanceBlack(warped)
                2 -> Img.enhanceGray(warped)
                else -> Img.enhance(warped)
            }
        }.getOrNull()
        edit.enhanceOk = enhanced != null
        val cleaned = if (edit.useEnhanced && enhanced != null) enhanced else warped
        val thumb = Img.thumbOf(cleaned, 400)

        // 原图/裁切/增强/缩略图落盘
        val saved = Img.saveVariants(context, edit.dirId, original, warped, enhanced, thumb)
        if (!saved.isComplete) return false
        CaptureSession.layers[src] = saved
        edit.dirty = false
        // Recycle only after saveVariants, because saving still reads these bitmaps.
        recycleQuietly(thumb, enhanced, warped, original)
    }
    return CaptureSession.images.all { CaptureSession.layers[it]?.isComplete == true }
}

/** 回收位图，同一实例只回收一次，忽略异常。 */
private fun recycleQuietly(vararg bitmaps: Bitmap?) {
    val seen = HashSet<Int>()
    for (b in bitmaps) {
        // The same bitmap may be passed more than once, such as warped when no filter ran, so each
        // one is recycled only once.
        if (b != null && !b.isRecycled && seen.add(System.identityHashCode(b))) {
            runCatching { b.recycle() }
        }
    }
}
