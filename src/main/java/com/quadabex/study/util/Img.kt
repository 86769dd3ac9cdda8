/*
 * Decodes photos upright, scales them, finds the paper page in them, straightens it, enhances it
 * and writes the layers to disk. All of this works on IntArrays read from Bitmap pixels. The
 * functions chain as follows: decodeUpright or decode gives a bitmap, and detectDocQuad finds a
 * rough quad from the largest bright region. preciseQuad can then sharpen that quad with per-edge
 * Hough lines. rectify warps the region through a homography, enhance and the gray or black-white
 * filters rework the pixels, and saveVariants writes layers from which bestForOcr picks. quality
 * scores brightness, contrast and sharpness inside a quad. The only held state is the lazily built
 * toneLut.
 */
package com.quadabex.study.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 应用自带的图片库：解码（含 EXIF 方向）、缩略图、画质诊断、文档四角检测与精修、透视校正、增强与分层落盘。
 * 全部在 Bitmap 像素数组上用纯 Kotlin 完成。四角坐标一律为 0..1 归一化，顺序为左上、右上、右下、左下。
 */
object Img {
    /** 四角检测结果；ok 为 false 时 quad 为整图。 */
    class QuadResult(val ok: Boolean, val quad: FloatArray, val areaRatio: Float = 0f, val fallback: Boolean = !ok)

    /** 一条画质提示：kind 为类别（blur/dark/bright/contrast/small/quad），tip 与 text 为同一句提示。 */
    class QualityTip(val kind: String, val text: String) {
        /**
         * Returns the same string as text under a second name.
         */
        val tip: String get() = text
    }

    /** 画质诊断：亮度均值、对比度（标准差）、清晰度（拉普拉斯均值）、原图长边、是否找到边框。 */
    class QualityReport(
        val brightness: Float, val contrast: Float, val sharpness: Float,
        val longSide: Int, val quadFound: Boolean,
    ) {
        /**
         * Each check adds at most one tip, in the fixed order small, dark, bright, contrast, blur,
         * quad. A longSide of 0 never counts as small; for example, 800 adds small and 1200 does
         * not.
         */
        fun tips(): List<QualityTip> = buildList {
            if (longSide in 1 until 1000) add(QualityTip("small", "图片分辨率偏低，文字可能看不清，建议靠近一点重拍"))
            if (brightness < 70f) add(QualityTip("dark", "光线偏暗，建议在明亮处重拍"))
            if (brightness > 230f) add(QualityTip("bright", "画面过亮（可能反光），建议避开强光"))
            if (contrast < 20f) add(QualityTip("contrast", "对比度偏低，字迹可能不清"))
            if (sharpness < 2.5f) add(QualityTip("blur", "画面可能有些模糊，拿稳手机再拍"))
            if (!quadFound) add(QualityTip("quad", "没找到题目边框，可点「手动拖四角」调整"))
        }

        /**
         * Serialises the raw numbers plus only the kinds of the current tips, not their texts.
         */
        fun toJson(): String = JSONObject()
            .put("brightness", brightness.toDouble()).put("contrast", contrast.toDouble())
            .put("sharpness", sharpness.toDouble()).put("longSide", longSide).put("quadFound", quadFound)
            .put("tips", JSONArray(tips().map { it.kind }))
            .toString()
    }

    /** 一张照片落盘的各层；enhanced 为空串表示增强失败。 */
    data class SavedVariants(
        val dir: String,
        val original: String,
        val rectified: String,
        val enhanced: String,
        val thumb: String,
    ) {
        /**
         * enhanced is not checked, so a variant set whose enhancement failed (empty path) still
         * counts as complete.
         */
        val isComplete: Boolean
            get() = listOf(original, rectified, thumb).all { it.isNotEmpty() && File(it).isFile }
    }

    /**
     * The full image in the shared corner order: (0,0), (1,0), (1,1), (0,1).
     */
    fun wholeQuad(): FloatArray = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)

    // ---------- 解码 ----------

    /** 宽、高（已按 EXIF 方向）与文件字节数；读不出时宽高为 0。 */
    fun fileMeta(path: String): Triple<Int, Int, Long> {
        // inJustDecodeBounds reads only the header. A failed decode leaves negative outWidth and
        // outHeight, which max below clamps to 0.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { BitmapFactory.decodeFile(path, o) }
        // With 90 or 270 the stored pixels are sideways, so width and height are swapped; for
        // example, a 4000×3000 file tagged 90 reports 3000×4000.
        val turned = exifRotation(path) % 180 != 0
        val w = max(o.outWidth, 0); val h = max(o.outHeight, 0)
        return Triple(if (turned) h else w, if (turned) w else h, File(path).length())
    }

    /**
     * Maps only the three pure rotation tags; mirrored orientations, missing tags and read errors
     * all give 0.
     */
    private fun exifRotation(path: String): Int = runCatching {
        when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }.getOrDefault(0)

    /** 按 EXIF 转正并缩到长边不超过 maxDim。 */
    fun decodeUpright(path: String, maxDim: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Picks the largest power-of-two subsample that keeps the long side at or above maxDim.
        // Example: 4000 px with maxDim 1600 gives 4000/2=2000 ≥ 1600, so sample=2; then
        // 4000/4=1000 ends the loop. fit then scales 2000 down to 1600.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
        // A null from the decoder returns null directly; a thrown error becomes null via
        // runCatching.
        val raw = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        // Rotation comes after fit, so maxDim bounds the long side whichever way the image turns.
        rotate(fit(raw, maxDim), exifRotation(path))
    }.getOrNull()

    /** 转正后再按用户旋转（度，顺时针）。 */
    fun decodeForEdit(path: String, maxDim: Int, rotation: Int): Bitmap? =
        decodeUpright(path, maxDim)?.let { rotate(it, rotation) }

    /**
     * Uses a fixed long side of 1600 px.
     */
    fun decode(path: String, rotation: Int): Bitmap? = decodeForEdit(path, 1600, rotation)

    fun loadThumb(path: String, maxDim: Int): Bitmap? = decodeUpright(path, maxDim)

    fun thumbOf(bmp: Bitmap, maxDim: Int): Bitmap = fit(bmp, maxDim)

    /** 给原图做 400 像素缩略图写到 dest。 */
    fun makeThumb(path: String, dest: File): File? {
        // Uses a 400-px long side at JPEG quality 85; returns null if decoding or writing fails.
        val bmp = decodeUpright(path, 400) ?: return null
        return if (writeJpeg(bmp, dest, 85)) dest else null
    }

    /** 把相册 Uri 的内容复制到 dest；复制失败或不是图片时删掉并返回 null。 */
    fun copyUri(context: Context, uri: Uri, dest: File): File? = runCatching {
        dest.parentFile?.mkdirs()
        // A null stream throws at !!, which getOrElse turns into delete-and-null, the same as any
        // copy error.
        context.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(dest).use { input.copyTo(it) }
        }
        // A positive width from fileMeta serves as the test that the copied bytes decode as an
        // image; otherwise the copy is deleted.
        if (fileMeta(dest.absolutePath).first > 0) dest else null.also { dest.delete() }
    }.getOrElse { dest.delete(); null }

    /** 识别用图：长边不超过 maxDim 的 JPEG，Base64（无换行）。 */
    fun base64(path: String, maxDim: Int): String? {
        val bmp = decodeUpright(path, maxDim) ?: return null
        val out = ByteArrayOutputStream()
        // Encodes at quality 90; NO_WRAP keeps the Base64 on a single line.
        if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) return null
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** 按页内比例 (x, y, w, h) 裁出题图写到 dest。 */
    fun cropRelative(path: String, x: Float, y: Float, w: Float, h: Float, dest: File): File? {
        // Works on the upright image at up to 3000 px, so the relative box is taken in upright
        // coordinates.
        val src = decodeUpright(path, 3000) ?: return null
        // Each edge is clamped to 0..1 on its own, so a box hanging off the page is cut at the
        // page edge. Example: x=0.9 and w=0.3 on 1000 px give l=900 and r=1000.
        val l = (x.coerceIn(0f, 1f) * src.width).toInt()
        val t = (y.coerceIn(0f, 1f) * src.height).toInt()
        val r = ((x + w).coerceIn(0f, 1f) * src.width).toInt()
        val b = ((y + h).coerceIn(0f, 1f) * src.height).toInt()
        // Refuses any crop narrower or shorter than 4 px.
        if (r - l < 4 || b - t < 4) return null
        val px = pixels(src)
        val out = IntArray((r - l) * (b - t))
        // Copies one row segment from the source array for each output row.
        for (row in t until b) System.arraycopy(px, row * src.width + l, out, (row - t) * (r - l), r - l)
        return if (writeJpeg(make(out, r - l, b - t), dest, 90)) dest else null
    }

    /** 按识别视图挑图：0 增强，1 校正，2 原图，3/4 增强层（按滤镜生成）；缺层时依次退回。 */
    fun bestForOcr(path: String, variants: SavedVariants?, viewMode: Int): String {
        // Without variants, the given path is used as it is.
        if (variants == null) return path
        val order = when (viewMode) {
            1 -> listOf(variants.rectified, variants.original)
            2 -> listOf(variants.original)
            else -> listOf(variants.enhanced, variants.rectified, variants.original)
        }
        // The first path that is non-empty and exists as a file wins. For example, viewMode 1
        // without a rectified file gives original; if no layer exists, the caller's path is
        // returned.
        return order.firstOrNull { it.isNotEmpty() && File(it).isFile } ?: path
    }

    // ---------- 落盘 ----------

    /** 四层写到 filesDir/images/<dirId>/；enhanced 为 null 时该层为空串。 */
    fun saveVariants(context: Context, dirId: String, original: Bitmap, rectified: Bitmap, enhanced: Bitmap?, thumb: Bitmap): SavedVariants {
        // The directory is created first. Each layer below is written on its own, so one failed
        // write leaves only that layer's path empty.
        val dir = File(context.filesDir, "images/$dirId").apply { mkdirs() }
        fun put(name: String, b: Bitmap?): String {
            val f = File(dir, "$name.jpg")
            // Writes at quality 92. A null bitmap or a failed write yields an empty string, which
            // isComplete and bestForOcr treat as missing.
            return if (b != null && writeJpeg(b, f, 92)) f.absolutePath else ""
        }
        return SavedVariants(dir.absolutePath, put("original", original), put("rectified", rectified), put("enhanced", enhanced), put("thumb", thumb))
    }

    fun deleteVariantDir(dir: String) {
        // Skips blank paths.
        if (dir.isNotBlank()) File(dir).deleteRecursively()
    }

    /**
     * Creates parent folders, then returns compress's own result; an exception also gives false.
     */
    private fun writeJpeg(b: Bitmap, f: File, q: Int): Boolean = runCatching {
        f.parentFile?.mkdirs()
        FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.JPEG, q, it) }
    }.getOrDefault(false)

    // ---------- 像素工具 ----------

    private fun pixels(b: Bitmap): IntArray = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    private fun make(px: IntArray, w: Int, h: Int): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }

    /**
     * Computes integer luma with weights 299/587/114 per thousand; for example, pure red 255,0,0
     * gives 76 and white gives 255.
     */
    private fun luma(c: Int): Int = ((c shr 16 and 255) * 299 + (c shr 8 and 255) * 587 + (c and 255) * 114) / 1000

    private fun grayOf(px: IntArray): IntArray = IntArray(px.size) { luma(px[it]) }

    /** 长边缩到 maxDim 以内（不放大），双线性。 */
    private fun fit(b: Bitmap, maxDim: Int): Bitmap {
        val long = max(b.width, b.height)
        // Never scales up, and a maxDim of 0 or less returns the input untouched.
        if (long <= maxDim || maxDim <= 0) return b
        val s = maxDim.toFloat() / long
        // Each side is rounded and kept at 1 px or more; for example, 3200×2400 fitted to 1600
        // gives s=0.5 and 1600×1200.
        val w = max(1, (b.width * s).roundToInt()); val h = max(1, (b.height * s).roundToInt())
        val src = pixels(b)
        val out = IntArray(w * h)
        // Maps output pixel centres to source centres; with s=0.5, output x=0 samples source
        // x=0.5, halfway between source pixels 0 and 1.
        for (y in 0 until h) for (x in 0 until w) out[y * w + x] = sample(src, b.width, b.height, (x + 0.5f) / s - 0.5f, (y + 0.5f) / s - 0.5f)
        return make(out, w, h)
    }

    /** 顺时针旋转 0/90/180/270 度。 */
    private fun rotate(b: Bitmap, degrees: Int): Bitmap {
        // Normalises any angle into 0..359, so -90 becomes 270.
        val d = ((degrees % 360) + 360) % 360
        if (d == 0) return b
        val w = b.width; val h = b.height
        val src = pixels(b)
        // 90 and 270 swap width and height; the pixel count, and so the array size, stays w*h.
        val nw = if (d == 180) w else h; val nh = if (d == 180) h else w
        val out = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val (nx, ny) = when (d) {
                // For 90° clockwise, source (x, y) lands at column h-1-y, row x of the new h-wide
                // image; 270 uses column y, row w-1-x.
                90 -> (h - 1 - y) to x
                180 -> (w - 1 - x) to (h - 1 - y)
                else -> y to (w - 1 - x)
            }
            out[ny * nw + nx] = src[y * w + x]
        }
        return make(out, nw, nh)
    }

    private fun sample(px: IntArray, w: Int, h: Int, fx: Float, fy: Float): Int {
        // Coordinates are clamped to the image, so samples past the edge repeat the border pixel.
        val x = fx.coerceIn(0f, (w - 1).toFloat()); val y = fy.coerceIn(0f, (h - 1).toFloat())
        val x0 = x.toInt(); val y0 = y.toInt()
        val x1 = min(x0 + 1, w - 1); val y1 = min(y0 + 1, h - 1)
        val ax = x - x0; val ay = y - y0
        val c00 = px[y0 * w + x0]; val c10 = px[y0 * w + x1]; val c01 = px[y1 * w + x0]; val c11 = px[y1 * w + x1]
        // Alpha is forced opaque, and R, G and B are each interpolated separately.
        var out = 0xFF shl 24
        for (sh in intArrayOf(16, 8, 0)) {
            val top = (c00 shr sh and 255) * (1 - ax) + (c10 shr sh and 255) * ax
            val bot = (c01 shr sh and 255) * (1 - ax) + (c11 shr sh and 255) * ax
            out = out or ((top * (1 - ay) + bot * ay).roundToInt().coerceIn(0, 255) shl sh)
        }
        return out
    }

    /**
     * Applies Otsu's method: tries each split and keeps the level that maximises
     * wB·wF·(meanB−meanF)². Callers treat pixels above t as the bright class.
     */
    private fun otsu(gray: IntArray): Int {
        val hist = IntArray(256); gray.forEach { hist[it]++ }
        val total = gray.size.toDouble()
        var sum = 0.0; for (i in 0..255) sum += i * hist[i].toDouble()
        // t starts at 128 and is returned unchanged when no split has both classes non-empty, as
        // in an image of a single gray level.
        var sumB = 0.0; var wB = 0.0; var best = 0.0; var t = 128
        for (i in 0..255) {
            wB += hist[i]; if (wB == 0.0) continue
            val wF = total - wB; if (wF == 0.0) break
            sumB += i * hist[i].toDouble()
            val between = wB * wF * (sumB / wB - (sum - sumB) / wF).let { it * it }
            if (between > best) { best = between; t = i }
        }
        return t
    }

    // ---------- 四角检测 ----------

    fun detectQuad(src: Bitmap): QuadResult = detectDocQuad(src)

    /** 暗底上的浅色纸页：Otsu 二值化，取最大亮连通块，以极值点定四角。 */
    fun detectDocQuad(src: Bitmap, maxDim: Int = 800): QuadResult {
        // Detection runs at 480 px long side or less, whatever maxDim is passed.
        val small = fit(src, min(maxDim, 480))
        // A null from detectGray becomes ok=false with the whole-image quad and a ratio of 1.
        return detectGray(grayOf(pixels(small)), small.width, small.height)
            ?.let { (q, ratio) -> QuadResult(true, q, ratio) }
            ?: QuadResult(false, wholeQuad(), 1f, true)
    }

    /** 在灰度图上找页面四角（归一化）和面积占比；找不到返回 null。相机逐帧扫描也用它。 */
    internal fun detectGray(gray: IntArray, w: Int, h: Int): Pair<FloatArray, Float>? {
        val mask = pageMask(gray, w, h) ?: return null
        var tl = -1; var tr = -1; var br = -1; var bl = -1
        for (i in mask.indices) {
            if (!mask[i]) continue
            val x = i % w; val y = i / w
            // Corners are extreme mask pixels: smallest x+y is top-left, largest x+y bottom-right,
            // largest x−y top-right and smallest x−y bottom-left. Ties keep the first pixel in row
            // order.
            if (tl < 0 || x + y < tl % w + tl / w) tl = i
            if (br < 0 || x + y > br % w + br / w) br = i
            if (tr < 0 || x - y > tr % w - tr / w) tr = i
            if (bl < 0 || x - y < bl % w - bl / w) bl = i
        }
        // Adding 0.5 moves each corner to its pixel centre before normalising.
        val xs = doubleArrayOf(tl % w + 0.5, tr % w + 0.5, br % w + 0.5, bl % w + 0.5)
        val ys = doubleArrayOf(tl / w + 0.5, tr / w + 0.5, br / w + 0.5, bl / w + 0.5)
        val q = orderQuad(xs, ys, w, h)
        val ratio = quadArea(q)
        // Rejects a page covering under 12% of the frame, one covering over 99.5%, and a
        // non-convex shape.
        if (ratio < 0.12f || ratio > 0.995f || !isConvex(q)) return null
        return q to ratio
    }

    /** 亮于 Otsu 阈值的最大连通块；太小、或亮暗差不够时返回 null。 */
    private fun pageMask(gray: IntArray, w: Int, h: Int): BooleanArray? {
        // Splits at the Otsu threshold, then requires the bright and dark class means to be at
        // least 40 levels apart.
        val t = otsu(gray)
        var lo = 0L; var nLo = 0; var hi = 0L; var nHi = 0
        gray.forEach { if (it > t) { hi += it; nHi++ } else { lo += it; nLo++ } }
        if (nLo == 0 || nHi == 0 || hi / nHi - lo / nLo < 40) return null
        val label = IntArray(w * h)
        // The flood fill uses an explicit stack. Each pixel is labelled when pushed, so it is
        // pushed once at most and w*h slots always suffice.
        val stack = IntArray(w * h)
        var best = 0; var bestSize = 0; var next = 0
        for (start in gray.indices) {
            // Each unlabelled bright pixel starts a new 4-connected component with the next label.
            if (gray[start] <= t || label[start] != 0) continue
            next++; var size = 0; var sp = 0
            stack[sp++] = start; label[start] = next
            while (sp > 0) {
                val p = stack[--sp]; size++
                val x = p % w; val y = p / w
                // push writes at stack[sp] and only reports success, so the caller increments sp.
                if (x > 0) push(p - 1, gray, t, label, next, stack, sp).let { if (it) sp++ }
                if (x < w - 1) push(p + 1, gray, t, label, next, stack, sp).let { if (it) sp++ }
                if (y > 0) push(p - w, gray, t, label, next, stack, sp).let { if (it) sp++ }
                if (y < h - 1) push(p + w, gray, t, label, next, stack, sp).let { if (it) sp++ }
            }
            if (size > bestSize) { bestSize = size; best = next }
        }
        // The largest component must cover at least a tenth of the image; for example, 480×360
        // needs 17280 pixels.
        if (bestSize < w * h / 10) return null
        return BooleanArray(w * h) { label[it] == best }
    }

    private fun push(p: Int, gray: IntArray, t: Int, label: IntArray, id: Int, stack: IntArray, sp: Int): Boolean {
        // Dark and already-labelled pixels are not pushed.
        if (gray[p] <= t || label[p] != 0) return false
        label[p] = id; stack[sp] = p; return true
    }

    /** 四点按相对中心的极角排序（左上、右上、右下、左下），并归一化。 */
    private fun orderQuad(xs: DoubleArray, ys: DoubleArray, w: Int, h: Int): FloatArray {
        // Sorts the four points around their centroid with ImgOrderQuadComparator, then emits x/w,
        // y/h pairs clamped to 0..1 in that sorted order.
        val cx = xs.average(); val cy = ys.average()
        val idx = (0..3).sortedWith(ImgOrderQuadComparator(ys, cy, xs, cx))
        return FloatArray(8) { i -> val k = idx[i / 2]; if (i % 2 == 0) (xs[k] / w).toFloat().coerceIn(0f, 1f) else (ys[k] / h).toFloat().coerceIn(0f, 1f) }
    }

    /**
     * Takes the shoelace area of the normalised quad, which is the fraction of the image it
     * covers; wholeQuad gives 1.
     */
    internal fun quadArea(q: FloatArray): Float {
        var a = 0f
        for (i in 0 until 4) { val j = (i + 1) % 4; a += q[i * 2] * q[j * 2 + 1] - q[j * 2] * q[i * 2 + 1] }
        return abs(a) / 2f
    }

    /**
     * Takes the cross product of consecutive edges at each corner. The quad is convex only when
     * all non-zero turns share one sign; mixed signs, or all zeros (a collinear quad), give false.
     */
    internal fun isConvex(q: FloatArray): Boolean {
        var pos = false; var neg = false
        for (i in 0 until 4) {
            val a = i * 2; val b = (i + 1) % 4 * 2; val c = (i + 2) % 4 * 2
            val cross = (q[b] - q[a]) * (q[c + 1] - q[b + 1]) - (q[b + 1] - q[a + 1]) * (q[c] - q[b])
            if (cross > 0) pos = true
            if (cross < 0) neg = true
        }
        return pos != neg
    }

    /** 检测成功才精修。 */
    fun preciseQuad(det: QuadResult, src: Bitmap): FloatArray? = if (det.ok) refineQuadPrecise(src, det.quad) else null

    /**
     * 精修：在较大分辨率上取页面边界点，对每条边附近的边界点做局部 Hough 投票，
     * 取得票最高的直线，相邻两线求交得到新角点；结果不可信时返回 null。
     */
    fun refineQuadPrecise(src: Bitmap, quad: FloatArray): FloatArray? {
        // Refinement works at up to 1000 px, finer than the 480 px used for detection.
        val small = fit(src, 1000)
        val w = small.width; val h = small.height
        val mask = pageMask(grayOf(pixels(small)), w, h) ?: return null
        val edge = ArrayList<Int>()
        // Boundary pixels are mask pixels with a 4-neighbour outside the mask. The outer one-pixel
        // frame is not scanned, so the neighbour indices stay in range.
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val p = y * w + x
            if (mask[p] && (!mask[p - 1] || !mask[p + 1] || !mask[p - w] || !mask[p + w])) edge += p
        }
        // The band half-width is 4% of the diagonal; for example, 1000×750 gives 1250×0.04 = 50
        // px.
        val band = hypot(w.toDouble(), h.toDouble()) * 0.04
        val lines = (0 until 4).map { i ->
            val ax = quad[i * 2] * w.toDouble(); val ay = quad[i * 2 + 1] * h.toDouble()
            val bx = quad[(i + 1) % 4 * 2] * w.toDouble(); val by = quad[(i + 1) % 4 * 2 + 1] * h.toDouble()
            // Edge i runs from corner i to corner i+1; if any edge yields no line, the whole
            // refinement returns null.
            houghLine(edge, w, ax, ay, bx, by, band) ?: return null
        }
        val out = FloatArray(8)
        for (i in 0 until 4) {
            // 角 i 是第 i-1 条边与第 i 条边的交点
            val (t1, r1) = lines[(i + 3) % 4]; val (t2, r2) = lines[i]
            // Both lines are in the form x·cosθ + y·sinθ = ρ, solved by Cramer's rule. A det near
            // zero means parallel lines with no corner.
            val det = cos(t1) * sin(t2) - sin(t1) * cos(t2)
            if (abs(det) < 1e-6) return null
            val x = (r1 * sin(t2) - r2 * sin(t1)) / det
            val y = (cos(t1) * r2 - cos(t2) * r1) / det
            out[i * 2] = (x / w).toFloat(); out[i * 2 + 1] = (y / h).toFloat()
        }
        // The largest single coordinate shift from the input quad, in normalised units.
        val moved = (0 until 8).maxOf { abs(out[it] - quad[it]) }
        // Keeps only a convex result whose every coordinate moved less than 0.08 and stays within
        // 2% outside the frame; the survivor is then clamped to 0..1.
        return out.takeIf { isConvex(it) && moved < 0.08f && it.all { v -> v in -0.02f..1.02f } }
            ?.map { it.coerceIn(0f, 1f) }?.toFloatArray()
    }

    /** 边 (a→b) 附近 band 内的边界点在法向角 ±8° 内投票，返回得票最高的 (θ, ρ)。 */
    private fun houghLine(edge: List<Int>, w: Int, ax: Double, ay: Double, bx: Double, by: Double, band: Double): Pair<Double, Double>? {
        // An edge shorter than 1 px gives no line.
        val len = hypot(bx - ax, by - ay).takeIf { it > 1 } ?: return null
        // Takes the unit normal of a→b; theta0 and rho0 put the current edge in normal form.
        val nx = -(by - ay) / len; val ny = (bx - ax) / len
        val theta0 = Math.atan2(ny, nx)
        val rho0 = ax * nx + ay * ny
        // 33 steps of 0.5° cover −8°..+8° around theta0. Rho bins are 1 px wide over ±band; for
        // example, band 50 gives 101 bins.
        val steps = 33; val rhoBins = (band * 2).toInt() + 1
        val acc = IntArray(steps * rhoBins)
        var votes = 0
        for (p in edge) {
            val x = p % w + 0.5; val y = p / w + 0.5
            val t = ((x - ax) * (bx - ax) + (y - ay) * (by - ay)) / (len * len)
            // Only points between 5% and 95% along the edge and within band of it vote, which
            // leaves out corner regions shared with the neighbouring edges.
            if (t < 0.05 || t > 0.95 || abs(x * nx + y * ny - rho0) > band) continue
            votes++
            for (s in 0 until steps) {
                val th = theta0 + Math.toRadians((s - steps / 2) * 0.5)
                // The same offset is used at every angle, so bin r stands for ρ = r − band + rho0.
                val r = (x * cos(th) + y * sin(th) - rho0 + band).toInt()
                if (r in 0 until rhoBins) acc[s * rhoBins + r]++
            }
        }
        // Fewer than 10 voting points means no edge was found along this side.
        if (votes < 10) return null
        // Takes the first accumulator index under ImgHoughQuadsComparator; best/rhoBins is its
        // angle step and best%rhoBins its rho bin.
        val best = acc.indices.sortedWith(ImgHoughQuadsComparator(acc)).first()
        val th = theta0 + Math.toRadians((best / rhoBins - steps / 2) * 0.5)
        // Adding 0.5 returns the middle of the 1-px rho bin.
        return th to (best % rhoBins - band + rho0 + 0.5)
    }

    // ---------- 透视校正 ----------

    /** 输出尺寸：对边平均长度，长边不超过 maxLong。 */
    fun quadOutputSize(src: Bitmap, quad: FloatArray, maxLong: Int): Pair<Int, Int> {
        // Side length in source pixels between corners i and j.
        fun d(i: Int, j: Int) = hypot(((quad[i * 2] - quad[j * 2]) * src.width).toDouble(), ((quad[i * 2 + 1] - quad[j * 2 + 1]) * src.height).toDouble())
        // Width is the mean of top and bottom, height the mean of left and right. Example: top
        // 1200, bottom 1000, left 1500 and right 1300 give 1100×1400.
        var w = (d(0, 1) + d(3, 2)) / 2; var h = (d(0, 3) + d(1, 2)) / 2
        // The scale only shrinks: with maxLong 1600, 1100×1400 stays as it is while 2000×1500
        // becomes 1600×1200. coerceAtLeast(1.0) keeps a collapsed quad from dividing by zero.
        val s = min(1.0, maxLong / max(w, h).coerceAtLeast(1.0))
        w *= s; h *= s
        return max(1, w.roundToInt()) to max(1, h.roundToInt())
    }

    /** 把四边形区域透视拉平成 w×h。 */
    fun warp(src: Bitmap, quad: FloatArray, w: Int, h: Int): Bitmap {
        val sw = src.width; val sh = src.height
        // The matrix maps output coordinates to source pixels, so each output pixel pulls its
        // value from the source and the result has no holes.
        val m = homography(w.toDouble(), h.toDouble(), DoubleArray(8) { quad[it] * (if (it % 2 == 0) sw else sh).toDouble() })
        val px = pixels(src)
        val out = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val u = x + 0.5; val v = y + 0.5
            // Projective divide, with the ninth coefficient fixed at 1.
            val z = m[6] * u + m[7] * v + 1
            // Subtracting 0.5 turns the centre coordinate back into sample's pixel-index space.
            val fx = (m[0] * u + m[1] * v + m[2]) / z - 0.5
            val fy = (m[3] * u + m[4] * v + m[5]) / z - 0.5
            out[y * w + x] = sample(px, sw, sh, fx.toFloat(), fy.toFloat())
        }
        return make(out, w, h)
    }

    /** doWarp 为 false 时原样返回。 */
    fun rectify(src: Bitmap, quad: FloatArray, doWarp: Boolean): Bitmap {
        if (!doWarp) return src
        // Caps the output long side at 1600 px.
        val (w, h) = quadOutputSize(src, quad, 1600)
        return warp(src, quad, w, h)
    }

    /** 求把 (0,0),(w,0),(w,h),(0,h) 映到 p 四点的单应矩阵（8 个参数）。 */
    private fun homography(w: Double, h: Double, p: DoubleArray): DoubleArray {
        // Output rectangle corners, in the same order as the quad.
        val s = doubleArrayOf(0.0, 0.0, w, 0.0, w, h, 0.0, h)
        val a = Array(8) { DoubleArray(9) }
        for (i in 0 until 4) {
            val x = s[i * 2]; val y = s[i * 2 + 1]; val u = p[i * 2]; val v = p[i * 2 + 1]
            // Each point pair gives two linear equations in the eight unknowns, with the
            // right-hand side in column 8.
            a[i * 2] = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -x * u, -y * u, u)
            a[i * 2 + 1] = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -x * v, -y * v, v)
        }
        // Gauss–Jordan elimination with partial pivoting leaves the solution in column 8; a column
        // whose pivot is at or below 1e-12 is skipped.
        for (c in 0 until 8) {
            val piv = (c until 8).maxBy { abs(a[it][c]) }
            val t = a[c]; a[c] = a[piv]; a[piv] = t
            val d = a[c][c].takeIf { abs(it) > 1e-12 } ?: continue
            for (k in c..8) a[c][k] /= d
            for (r in 0 until 8) if (r != c) {
                val f = a[r][c]
                if (f != 0.0) for (k in c..8) a[r][k] -= f * a[c][k]
            }
        }
        return DoubleArray(8) { a[it][8] }
    }

    // ---------- 增强 ----------

    /** 背景估计：每块取亮度 90 分位，块间双线性插值。 */
    private fun background(gray: IntArray, w: Int, h: Int): IntArray {
        // Block size is a 24th of the long side, at least 8 px; for example, 1200×900 gives 50-px
        // blocks in a 24×18 grid.
        val bs = max(8, max(w, h) / 24)
        val gw = (w + bs - 1) / bs; val gh = (h + bs - 1) / bs
        val grid = IntArray(gw * gh)
        for (gy in 0 until gh) for (gx in 0 until gw) {
            val hist = IntArray(256); var n = 0
            for (y in gy * bs until min(h, gy * bs + bs)) for (x in gx * bs until min(w, gx * bs + bs)) { hist[gray[y * w + x]]++; n++ }
            var acc = 0; var v = 255
            // The level that 90% of the block's pixels reach; dark strokes sit below it, so it
            // follows the paper tone.
            for (i in 0..255) { acc += hist[i]; if (acc >= n * 0.9) { v = i; break } }
            grid[gy * gw + gx] = v
        }
        val out = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // Block values sit at block centres and are blended bilinearly, clamped at the outer
            // blocks.
            val fx = ((x + 0.5f) / bs - 0.5f).coerceIn(0f, (gw - 1).toFloat())
            val fy = ((y + 0.5f) / bs - 0.5f).coerceIn(0f, (gh - 1).toFloat())
            val x0 = fx.toInt(); val y0 = fy.toInt(); val x1 = min(x0 + 1, gw - 1); val y1 = min(y0 + 1, gh - 1)
            val ax = fx - x0; val ay = fy - y0
            val top = grid[y0 * gw + x0] * (1 - ax) + grid[y0 * gw + x1] * ax
            val bot = grid[y1 * gw + x0] * (1 - ax) + grid[y1 * gw + x1] * ax
            out[y * w + x] = (top * (1 - ay) + bot * ay).roundToInt()
        }
        return out
    }

    /**
     * The tone tables are built once, on first use, by ImgToneLutProvider.
     */
    private val toneLut: Array<FloatArray> by lazy(ImgToneLutProvider)

    /** 去阴影提亮：按局部背景亮度查色调 LUT，纸面变白、字迹加深；失败返回 null。 */
    fun enhance(bmp: Bitmap): Bitmap? = runCatching {
        val w = bmp.width; val h = bmp.height
        val px = pixels(bmp)
        val bg = background(grayOf(px), w, h)
        // Picks one of 32 tables from the local background: bg 200 gives (200−8)/8 = 24, and any
        // bg of 15 or less uses table 0.
        val out = IntArray(px.size) { i ->
            val lut = toneLut[((bg[i] - 8) / 8).coerceIn(0, 31)]
            // The same table maps R, G and B separately, and alpha is forced opaque.
            val c = px[i]
            (0xFF shl 24) or (lut[c shr 16 and 255].toInt() shl 16) or (lut[c shr 8 and 255].toInt() shl 8) or lut[c and 255].toInt()
        }
        make(out, w, h)
    }.getOrNull()

    /**
     * Produces luma grayscale as an opaque RGB bitmap.
     */
    fun gray(bmp: Bitmap): Bitmap = mapGray(pixels(bmp), bmp.width, bmp.height) { it }

    /**
     * Falls back to the unenhanced bitmap if enhance returns null.
     */
    fun enhanceGray(bmp: Bitmap): Bitmap = gray(enhance(bmp) ?: bmp)

    fun blackWhite(bmp: Bitmap): Bitmap {
        val g = grayOf(pixels(bmp))
        val t = otsu(g)
        // gray = true because g already holds luma; the Otsu threshold is global over the whole
        // image.
        return mapGray(g, bmp.width, bmp.height, gray = true) { if (it > t) 255 else 0 }
    }

    fun enhanceBlack(bmp: Bitmap): Bitmap {
        val e = enhance(bmp) ?: bmp
        // Uses a fixed threshold of 170 on the enhanced luma, not Otsu.
        return mapGray(pixels(e), e.width, e.height) { if (it > 170) 255 else 0 }
    }

    /**
     * f receives luma, or the raw value when gray is true, and its result is written to R, G and
     * B.
     */
    private fun mapGray(px: IntArray, w: Int, h: Int, gray: Boolean = false, f: (Int) -> Int): Bitmap =
        make(IntArray(px.size) { val v = f(if (gray) px[it] else luma(px[it])); (0xFF shl 24) or (v shl 16) or (v shl 8) or v }, w, h)

    // ---------- 画质 ----------

    /** quad 不为 null 时只看框内；found 表示边框已找到（否则提示手动矫正）。 */
    fun quality(src: Bitmap, quad: FloatArray?, origLong: Int = max(src.width, src.height), found: Boolean = quad != null): QualityReport {
        // Measures at 512 px long side or less.
        val b = fit(src, 512)
        val w = b.width; val h = b.height
        val g = grayOf(pixels(b))
        val q = quad ?: wholeQuad()
        // Uses the quad's bounding box, not the quad itself. The bounds stay at least 1 px inside
        // the edges so the Laplacian's neighbours exist.
        val x0 = (q.filterIndexed { i, _ -> i % 2 == 0 }.min() * w).toInt().coerceIn(1, w - 1)
        val x1 = (q.filterIndexed { i, _ -> i % 2 == 0 }.max() * w).toInt().coerceIn(x0, w - 1)
        val y0 = (q.filterIndexed { i, _ -> i % 2 == 1 }.min() * h).toInt().coerceIn(1, h - 1)
        val y1 = (q.filterIndexed { i, _ -> i % 2 == 1 }.max() * h).toInt().coerceIn(y0, h - 1)
        var n = 0; var sum = 0.0; var sq = 0.0; var lap = 0.0
        for (y in y0 until y1) for (x in x0 until x1) {
            val v = g[y * w + x]
            n++; sum += v; sq += v.toDouble() * v
            // Magnitude of the 4-neighbour Laplacian; its mean is the sharpness that tips compares
            // with 2.5.
            lap += abs(4 * v - g[y * w + x - 1] - g[y * w + x + 1] - g[(y - 1) * w + x] - g[(y + 1) * w + x])
        }
        // An empty box, such as a quad collapsed to a line, reports zeros.
        if (n == 0) return QualityReport(0f, 0f, 0f, origLong, found)
        val mean = sum / n
        // Contrast is the standard deviation from E[v²] − mean², floored at 0 against rounding.
        return QualityReport(mean.toFloat(), sqrt(max(0.0, sq / n - mean * mean)).toFloat(), (lap / n).toFloat(), origLong, found)
    }

    /**
     * A failed detection passes null, so the whole frame is measured; found comes from the
     * argument, not from det.
     */
    fun qualityReport(src: Bitmap, longSide: Int, det: QuadResult? = null, found: Boolean = true): QualityReport =
        quality(src, det?.quad?.takeIf { det.ok }, longSide, found)
}
