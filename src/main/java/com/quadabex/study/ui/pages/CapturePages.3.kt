package com.quadabex.study.ui.pages

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.quadabex.study.util.Img
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun stageValue(state: MutableIntState): Int = state.intValue

internal fun stageCount(state: MutableIntState): Int = state.intValue

private fun isPreviewing(state: MutableState<Boolean>): Boolean = state.value

internal fun setScanning(state: MutableState<Boolean>, z: Boolean) { state.value = z }

internal fun stageMark(state: MutableIntState): Int = state.intValue

internal fun stageDone(state: MutableIntState): Int = state.intValue

private fun stageLabelOf(state: MutableState<String>): String = state.value

private fun qualityOf(state: MutableState<Img.QualityReport?>): Img.QualityReport? = state.value

private fun quadOf(state: MutableState<FloatArray>): FloatArray = state.value

private fun isQuadFound(state: MutableState<Boolean>): Boolean = state.value

private fun setQuadFound(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun sourceOf(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun previewOf(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun cropOf(state: MutableState<Bitmap?>): Bitmap? = state.value

internal fun isExporting(state: MutableState<Boolean>): Boolean = state.value

private fun setExporting(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun rectifiedOf(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun resultOf(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun stageSeen(state: MutableIntState): Int = state.intValue

internal fun isCropping(state: MutableState<Boolean>): Boolean = state.value

internal fun setCropping(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun isRetaking(state: MutableState<Boolean>): Boolean = state.value

internal fun setRetaking(state: MutableState<Boolean>, z: Boolean) { state.value = z }

internal fun stageNow(state: MutableIntState): Int = state.intValue

internal fun warpTickValue(state: MutableIntState): Int = state.intValue

private fun isWarping(state: MutableState<Boolean>): Boolean = state.value

private fun setWarping(state: MutableState<Boolean>, z: Boolean) { state.value = z }

internal fun isSaving(state: MutableState<Boolean>): Boolean = state.value

internal fun setSaving(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun errorOf(state: MutableState<String?>): String? = state.value

private fun isCommitting(state: MutableState<Boolean>): Boolean = state.value

private fun setCommitting(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun stageLast(state: MutableIntState): Int = state.intValue

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun setLoading(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun isDirty(state: MutableState<Boolean>): Boolean = state.value

internal fun setDirty(state: MutableState<Boolean>, z: Boolean) { state.value = z }

internal fun showToast(context: Context, s: String) { Toast.makeText(context, s, Toast.LENGTH_SHORT).show() }

/**
 * 自动拉平:自动检测四角,写进四角校正页和拉平预览。
 */
internal fun autoCorrect(
    path: String,
    scope: CoroutineScope,
    srcState: MutableState<Bitmap?>,
    loadingState: MutableState<Boolean>,
    stageState: MutableIntState,
    stageLabelState: MutableState<String>,
    quadState: MutableState<FloatArray>,
    quadFoundState: MutableState<Boolean>,
    context: Context,
    warpTickState: MutableIntState,
) {
        // Without a source bitmap nothing is cleared or launched.
        val src = srcState.value ?: return
        CaptureSession.clearPreview(path)
        setLoading(loadingState, false)
        scope.launch {
            stageState.intValue = 3
            stageLabelState.value = "四角检测"
            val det = withContext(Dispatchers.Default) { detectQuad(src) }
            // Falls back to the whole-image quad so the quad is always usable. quadAuto records
            // whether detection produced it.
            val q = if (det.ok) det.quad else Img.wholeQuad()
            quadState.value = q
            quadFoundState.value = det.ok

            // 把检测到的裁边写进会话，校正页打开就是框好的
            val e = CaptureSession.editOf(path)
            e.quad = q
            e.quadAuto = det.ok
            e.dirty = true

            stageState.intValue = 7
            showToast(context, if (!det.ok) "没找到题目边框，请手动矫正" else "已重新拉平")
            // The increment gives the tick a new value even when the quad is unchanged, so its
            // observers see a change.
            warpTickState.intValue = warpTickState.intValue + 1
        }
    }

/**
 * 全部拍完后的最终出图：在后台跑完，成功才回调 after。
 */
internal fun commitAll(
    scope: CoroutineScope,
    committingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    context: Context,
    commitStepState: MutableIntState,
    after: () -> Unit,
) {
    // Ignores repeat calls while a commit is running. The flag is cleared on both success and
    // failure.
    if (isCommitting(committingState)) return
    setCommitting(committingState, true)
    setError(errorState, null)

    scope.launch {
        val ok = withContext(Dispatchers.Default) { commitOk(context, commitStepState) }
        setCommitting(committingState, false)
        // Only an exact true takes the success path.
        if (ok == true) {
            // The index is reset before the draft is persisted, so the saved draft starts at the
            // first item.
            CaptureSession.setIndex(0)
            CaptureSession.persistDraft()
            after()
        } else {
            setError(errorState, "E1010 图片处理失败，请重试或删掉这张重新选一张")
        }
    }
}

/**
 * Longer phrases must be replaced first: if "拖四角" went first, "手动拖四角" would become "手动手动矫正".
 */
internal fun uiWording(s: String): String = s
    .replace("手动拖四角", "手动矫正")
    .replace("手动拖角", "手动矫正")
    .replace("拖四角", "手动矫正")

@Throws(FileNotFoundException::class)
internal fun writeCapturePreview(cacheDir: File, sourcePath: String, bitmap: Bitmap): File {
    // The mkdirs result is ignored. If the folder is missing, FileOutputStream throws the declared
    // FileNotFoundException.
    val dir = File(cacheDir, "capture_previews").apply { mkdirs() }
    // Caps the longer side at 720 px and never upscales. Example: 4000x3000 gives scale 0.18 and a
    // 720x540 preview, while 600x400 stays as is.
    val scale = minOf(1f, 720f / maxOf(bitmap.width, bitmap.height))
    val preview = if (scale < 1f) {
        Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true
        )
    } else {
        bitmap
    }
    // The nanoTime suffix gives each call a new file, so one source can leave several previews in
    // the folder.
    val file = File(dir, "preview_${sourcePath.hashCode()}_${System.nanoTime()}.jpg")
    try {
        FileOutputStream(file).use { out ->
            check(preview.compress(Bitmap.CompressFormat.JPEG, 84, out))
        }
    } finally {
        // Recycles only the scaled copy, even when compression fails. The caller's bitmap is never
        // recycled here.
        if (preview !== bitmap) preview.recycle()
    }
    return file
}

/** 网格缩略图：在 IO 线程异步解码 */
@Composable
internal fun rememberThumbBitmap(path: String, maxDim: Int): Bitmap? {
    // Restarts decoding when path or maxDim changes. The result is null until decoding finishes.
    val bmp by produceState<Bitmap?>(null, path, maxDim) {
        value = withContext(Dispatchers.IO) { Img.loadThumb(path, maxDim) }
    }
    return bmp
}
