/*
 * Turns photos into saved questions across three Compose screens. The capture screen gathers up to
 * nine photos from the camera overlay or the system picker into CaptureSession. The rectify screen
 * decodes each photo, finds four corners, warps and enhances it, then builds the layer files for
 * the whole batch. The legacy entry screen sends the current photo to OCR, prefills a form from
 * the JSON reply and saves a question after a duplicate check. CaptureSession is the state these
 * pages share, through its images list, its index, the per-path edit records and the layers map.
 * Heavy work runs in coroutines on Dispatchers.Default or IO and writes its results back through
 * MutableState holders. A quad is eight floats, four x/y corner pairs as fractions of the image
 * width and height.
 */
package com.quadabex.study.ui.pages

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.ai.optText
import com.quadabex.study.ai.textList
import com.quadabex.study.data.AppDatabase
import com.quadabex.study.data.Kp
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject
import com.quadabex.study.nav.R
import com.quadabex.study.ui.components.CameraCaptureOverlay
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.ErrorBlock
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.SectionTitle
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.components.rememberBrain
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.util.Img
import com.quadabex.study.util.uuid
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val FINAL_MAX = 3000
private const val PREVIEW_MAX = 1600
private const val RECTIFIED_MAX = 2600

/** Lets the user take or import up to 9 photos, preview the batch and move on to rectification. */
@Composable
fun P04CaptureScreen(nav: NavHostController, albumMode: Boolean) {
    val context = LocalContext.current
    // Photos picked from the album are copied here under a uuid-based name, so the session stores
    // file paths inside filesDir rather than picker URIs; remember keeps the same File for the
    // life of this composition.
    val tmpDir = remember { java.io.File(context.filesDir, "images/tmp").apply { mkdirs() } }
    // Holds the batch size as Compose state; every handler below that adds or removes photos
    // writes it back, and that write is what recomposes the counter and the thumbnail section.
    val count = remember { mutableIntStateOf(CaptureSession.images.size) }
    val permissionDenied = remember { mutableStateOf(false) }
    val cameraOn = remember { mutableStateOf(false) }

    // The picker allows up to 9 items per pick, but the callback trims again against what the
    // session already holds, so the batch total can never pass 9 through this path.
    val pickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(maxItems = 9)) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // This caps the batch at 9 whatever the picker returns, counting the photos already in
            // the session.
            uris.take((9 - CaptureSession.images.size).coerceAtLeast(0)).forEach { uri ->
                val dest = java.io.File(tmpDir, "cap_${uuid()}.jpg")
                // Img.copyUri yields null on a failed copy, and then that URI is skipped without
                // an error; only the paths of copies that succeeded are added to the session.
                Img.copyUri(context, uri, dest)?.let { CaptureSession.add(it.absolutePath) }
            }
            // Select the newest photo so the rectify page opens on it, e.g. a batch of 3 gives
            // index 2; an empty batch gives -1, which coerceAtLeast raises to 0.
            count.value = CaptureSession.images.size
            CaptureSession.index = (CaptureSession.images.lastIndex).coerceAtLeast(0)
            // This runs only when the picker returned at least one URI; a cancelled picker returns
            // an empty list and the screen stays as it is.
            nav.navigate("rectify")
        }
    }
    // A grant opens the camera overlay straight away; a denial raises the flag that shows the
    // permission ErrorCard, whose dismiss action clears it again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraOn.value = true else permissionDenied.value = true
    }

    // While the overlay is on, it replaces the whole page, and the early return skips everything
    // after it, including the album LaunchedEffect and the scaffold.
    if (cameraOn.value) {
        // Back closes the overlay and leaves this page on the back stack.
        BackHandler { cameraOn.value = false }
        // The newest five paths, newest first; with 7 photos in the session this takes indexes 6,
        // 5, 4, 3, 2.
        val recent = CaptureSession.images.asReversed().take(5).map { path -> java.io.File(path) }
        CameraCaptureOverlay(
            onFinish = {
                cameraOn.value = false
                count.value = CaptureSession.images.size
                CaptureSession.index = (CaptureSession.images.lastIndex).coerceAtLeast(0)
            },
            onCapture = { file ->
                CaptureSession.add(file.absolutePath)
                count.value = CaptureSession.images.size
                CaptureSession.index = CaptureSession.images.lastIndex
            },
            onDelete = { file ->
                val previous = CaptureSession.current()
                val filePath = file.absolutePath
                val removedIndex = CaptureSession.images.indexOf(filePath)
                if (removedIndex >= 0) CaptureSession.removeAt(removedIndex)
                // Keep the previously current photo selected; otherwise fall back to the one before the removed photo.
                val nextIndex = previous?.let { CaptureSession.images.indexOf(it).takeIf { idx -> idx >= 0 } }
                if (nextIndex != null) {
                    // Worked case: batch [a, b, c], current c, delete b; c is still present at
                    // index 1, so the index follows it there.
                    CaptureSession.index = nextIndex
                } else {
                    // Used when the deleted photo was the current one: with [a, b, c], deleting
                    // current b gives removedIndex 1 and index 0; deleting the last remaining
                    // photo gives (-1).coerceIn(0, 0) = 0.
                    CaptureSession.index = (removedIndex - 1).coerceIn(0, (CaptureSession.images.lastIndex).coerceAtLeast(0))
                }
                count.value = CaptureSession.images.size
            },
            photos = recent
        )
        return
    }

    // In album mode the system picker opens right away.
    LaunchedEffect(albumMode) {
        // The effect runs when it enters composition and again whenever albumMode changes; with
        // albumMode false it does nothing.
        if (albumMode) openAlbum(pickerLauncher)
    }

    // Local selection seeded from the session index; the thumbnail row receives it, and it is
    // written back to CaptureSession.index only by the finish button.
    val selectedIndex = remember { mutableIntStateOf(CaptureSession.index.coerceAtLeast(0)) }

    PageScaffold(title = "拍照与导入", onBack = { nav.popBackStack() }, scrollable = false) {
        // weight(1f) gives the column the height left inside the scaffold, and the column scrolls
        // by itself.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = Dimens.S2),
            verticalArrangement = Arrangement.spacedBy(Dimens.S2),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("照片", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Text("${count.value} / 9", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // getOrNull turns an index past the end of the batch into the empty placeholder
            // instead of an exception.
            val selected = CaptureSession.images.getOrNull(selectedIndex.intValue)
            // CaptureSession.previewPath picks the file shown for the selected path; the rectify
            // page registers rendered previews through setPreview.
            val displayPath = selected?.let { CaptureSession.previewPath(it) }
            // produceState starts at null, so the placeholder shows until the off-thread decode,
            // capped at 1000 px, completes.
            val previewBitmap = displayPath?.let { rememberThumbBitmap(it, 1000) }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.28f)
                    .clip(Shapes.card)
                    .background(Material3Surface()),
                contentAlignment = Alignment.Center,
            ) {
                if (previewBitmap != null) {
                    Image(
                        bitmap = previewBitmap.asImageBitmap(),
                        contentDescription = "所选题图预览",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(Dimens.S2)
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f), Shapes.chip)
                            .padding(horizontal = Dimens.S2, vertical = Dimens.S1),
                    ) {
                        // selectedIndex counts from 0, so the label adds 1 to show the photo's
                        // place in the batch.
                        Text(
                            "第 ${selectedIndex.intValue + 1} 张",
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                } else {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(Dimens.S1),
                    ) {
                        Icon(Icons.Filled.PhotoCamera, contentDescription = null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
                        Text("还没有照片", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.S2), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Same check as openCamera: with CAMERA already granted the overlay opens at once,
                // otherwise the permission launcher asks first.
                Button(
                    onClick = {
                        val permission = Manifest.permission.CAMERA
                        val granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
                        if (granted) cameraOn.value = true else permissionLauncher.launch(permission)
                    },
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = Shapes.button,
                ) {
                    Icon(Icons.Filled.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("拍照（仅拍题）", maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                }
                OutlinedButton(
                    onClick = { openAlbum(pickerLauncher) },
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = Shapes.button,
                ) {
                    Icon(Icons.Filled.Photo, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("相册（仅导入）", maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                }
            }
            // Tapping the card's dismiss action clears the flag and the card disappears.
            if (permissionDenied.value) ErrorCard("需要相机权限才能拍题，也可以从相册导入") { permissionDenied.value = false }
            // With at least one photo the batch row and the finish button show; with none, only a
            // back button.
            if (count.value > 0) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("本批照片", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    Text("${CaptureSession.images.size} 张", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Snapshot of the batch for the thumbnail row.
                val capturedImages = captureImageSnapshot(CaptureSession.images)
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(Dimens.S1),
                    content = ThumbnailRowContent(capturedImages, selectedIndex, count),
                )
                // Copies the local selection into the session before navigating, because the
                // rectify page seeds its position from CaptureSession.index.
                PrimaryButton("完成，去校正", onClick = {
                    CaptureSession.index = selectedIndex.intValue.coerceAtLeast(0)
                    nav.navigate("rectify")
                })
            } else {
                TextButton(onClick = { nav.popBackStack() }, modifier = Modifier.fillMaxWidth()) { Text("返回") }
            }
        }
    }
}

/**
 * Short toast on the given context; showToast further down does the same.
 */
internal fun toast(context: Context, s: String) {
    Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
}

/**
 * Asks the picker for images only; the launcher passed in fixes how many items can be picked.
 */
internal fun openAlbum(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>) {
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

// Shows the camera directly when permission is already granted, otherwise asks for it first.
internal fun openCamera(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    showCamera: MutableState<Boolean>
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        showCamera.value = true
    } else {
        launcher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * Backdrop colour for image areas, taken from the theme's surfaceVariant.
 */
@Composable
internal fun Material3Surface(): Color = MaterialTheme.colorScheme.surfaceVariant

/**
 * Lets the user reorder or drop photos in a working copy and hands the edited list to onApply;
 * onDismiss discards the changes.
 */
@Composable
private fun CaptureImageOrderDialog(
    images: List<String>,
    onDismiss: () -> Unit,
    onApply: (List<String>) -> Unit
) {
    // Reorder via up/down buttons inside each row.
    var ordered by remember(images) { mutableStateOf(images.toList()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onApply(ordered)
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("什么是图像排序？") },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp)
            ) {
                // Each click handler swaps or removes in a fresh copy of this snapshot and assigns
                // it to ordered, which recomposes the list.
                val arr = ordered
                // Rows are keyed by their position in the list rather than by path.
                items(arr.size, key = { it }) { i ->
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(text = arr[i], style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                        androidx.compose.foundation.layout.Row {
                            // Moves a row up by swapping with its neighbour; on the first row j is
                            // clamped to 0, equals i, and nothing changes. Example: [a, b, c] with
                            // i = 2 becomes [a, c, b].
                            TextButton(onClick = {
                                val j = (i - 1).coerceAtLeast(0)
                                if (j != i) {
                                    val m = arr.toMutableList()
                                    val tmp = m[i]; m[i] = m[j]; m[j] = tmp
                                    ordered = m
                                }
                            }) { Text("上移") }
                            // Moves a row down; on the last row j is clamped to size - 1, equals
                            // i, and nothing changes.
                            TextButton(onClick = {
                                val j = (i + 1).coerceAtMost(arr.size - 1)
                                if (j != i) {
                                    val m = arr.toMutableList()
                                    val tmp = m[i]; m[i] = m[j]; m[j] = tmp
                                    ordered = m
                                }
                            }) { Text("下移") }
                            // Removes the row, so the list handed to onApply can be shorter than
                            // the input, or even empty.
                            TextButton(onClick = {
                                val m = arr.toMutableList(); m.removeAt(i); ordered = m
                            }) { Text("删除") }
                        }
                    }
                }
            }
        }
    )
}

/**
 * This run of small helpers each reads or writes the single value of the state holder passed in,
 * with no other logic.
 */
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

/**
 * Same behaviour as toast: a short-duration Toast on the given context.
 */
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
    stageLabelState: MutableState<String?>,
    quadState: MutableState<FloatArray?>,
    quadFoundState: MutableState<Boolean>,
    context: Context,
    warpTickState: MutableIntState,
) {
        // With no decoded source bitmap there is nothing to detect on, so the call returns without
        // touching any state.
        val src = srcState.value ?: return
        // The stored preview for this path is dropped before the corners change.
        CaptureSession.clearPreview(path)
        setLoading(loadingState, false)
        scope.launch {
            // The stage moves to 3 (corner detection) before the work and to 7 (done) after it;
            // the rectify page shows a progress block only for stages 1 through 6.
            stageState.intValue = 3
            stageLabelState.value = "四角检测"
            // detectQuad runs on Dispatchers.Default, off the main thread.
            val det = withContext(Dispatchers.Default) { detectQuad(src) }
            // When detection fails, the quad covering the whole image is used, so a quad is set in
            // both cases.
            val q = if (det.ok) det.quad else Img.wholeQuad()
            quadState.value = q
            quadFoundState.value = det.ok

            // 把检测到的裁边写进会话，校正页打开就是框好的
            val e = CaptureSession.editOf(path)
            // The session edit keeps the quad, quadAuto records whether it came from a successful
            // detection, and dirty makes prepareAllAssets rebuild this photo's layers instead of
            // reusing them.
            e.quad = q
            e.quadAuto = det.ok
            e.dirty = true

            stageState.intValue = 7
            showToast(context, if (!det.ok) "没找到题目边框，请手动矫正" else "已重新拉平")
            // Incrementing warpTick is the signal for any effect keyed on it, such as the rectify
            // page's re-warp effect, to run again with the new quad.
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
    // A second tap while a commit is running is ignored; the flag is set before the coroutine
    // starts, so the guard holds at once.
    if (isCommitting(committingState)) return
    setCommitting(committingState, true)
    // Clears the previous failure message before a new attempt.
    errorState.value = null

    // On the main thread as navigation needs; the work itself runs on Default.
    scope.launch(Dispatchers.Main) {
        // The batch work runs on Default while the coroutine itself stays on Main, so the state
        // writes and the after callback that follow happen on the main thread.
        val ok = withContext(Dispatchers.Default) { CommitAllOk(context, commitStepState)() }
        // The committing flag is reset before either branch, so the button comes back after a
        // failure as well as after a success.
        setCommitting(committingState, false)
        // Only an exact true counts as success; any other result shows the error message.
        if (ok == true) {
            // Success points the session back at the first photo and calls persistDraft before
            // after runs.
            CaptureSession.index = 0
            CaptureSession.persistDraft()
            after()
        } else {
            errorState.value = "E1010 图片处理失败，请重试或删掉这张重新选一张"
        }
    }
}

/**
 * The order of replacements matters: the longest phrase goes first, so "手动拖四角" becomes "手动矫正"; if
 * "拖四角" were replaced first, the result would be "手动手动矫正".
 */
internal fun uiWording(s: String): String = s
    .replace("手动拖四角", "手动矫正")
    .replace("手动拖角", "手动矫正")
    .replace("拖四角", "手动矫正")

@Throws(FileNotFoundException::class)
internal fun writeCapturePreview(cacheDir: File, sourcePath: String, bitmap: Bitmap): File {
    // Previews go in a capture_previews folder under the given cache directory, created here if it
    // is absent.
    val dir = File(cacheDir, "capture_previews").apply { mkdirs() }
    // Limits the longer side to 720 px and never upscales: a 3000x2000 bitmap gives scale 0.24 and
    // 720x480, while a 600x400 bitmap is written at its own size.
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
    // The path hash plus nanoTime makes each write a new file, so a newer preview never overwrites
    // an older one.
    val file = File(dir, "preview_${sourcePath.hashCode()}_${System.nanoTime()}.jpg")
    try {
        // check throws IllegalStateException when compress reports failure, and use closes the
        // stream first.
        FileOutputStream(file).use { out ->
            check(preview.compress(Bitmap.CompressFormat.JPEG, 84, out))
        }
    } finally {
        // Only the scaled copy made here is recycled; the caller's bitmap is left alone, and
        // finally makes this run even when the write throws.
        if (preview !== bitmap) preview.recycle()
    }
    return file
}

/** 网格缩略图：在 IO 线程异步解码 */
@Composable
internal fun rememberThumbBitmap(path: String, maxDim: Int): Bitmap? {
    // Keyed on path and maxDim, so a change restarts the decode; the state holder itself is kept,
    // so the previous bitmap stays visible until the new one arrives.
    val bmp by produceState<Bitmap?>(null, path, maxDim) {
        value = withContext(Dispatchers.IO) { Img.loadThumb(path, maxDim) }
    }
    return bmp
}

/** 手动选角编辑器：拖动 4 个角点（命中最近角点、磁吸角点对齐、放大镜）。 */
@Composable
private fun CornerEditor(
    bmp: Bitmap, quad: FloatArray, onQuad: (FloatArray) -> Unit, onDraggingChange: (Boolean) -> Unit = {},
) {
    // Width over height sets the canvas shape, with a floor of 0.2, so for example a 1000x6000
    // image gets 0.2 instead of 0.167; coerceAtLeast(1f) guards against a zero height.
    val ratio = remember(bmp) { (bmp.width.toFloat() / bmp.height.toFloat().coerceAtLeast(1f)).coerceAtLeast(0.2f) }
    // pointerInput below restarts only when bmp or density changes, so the gesture loop reads the
    // latest quad and callbacks through these holders instead of the values captured at its start.
    val quadState = rememberUpdatedState(quad)
    val onQuadState = rememberUpdatedState(onQuad)
    val onDragState = rememberUpdatedState(onDraggingChange)
    val img = remember(bmp) { bmp.asImageBitmap() }   // 放大镜采样用，缓存避免重建
    val lineColor = MaterialTheme.colorScheme.primary
    val density = LocalDensity.current
    // Drawing sizes are converted from dp to pixels once per composition: the handle radius, touch
    // radius, snap distance, loupe radius, loupe offset and crosshair arm length.
    val handleR = with(density) { 11.dp.toPx() }
    val touchR = with(density) { 26.dp.toPx() }          // 命中范围（宽）
    val snapTol = with(density) { 8.dp.toPx() }         // 吸附阈值（角点之间距离小于此则对齐）
    val loupeR = with(density) { 40.dp.toPx() }
    val loupeLift = with(density) { 78.dp.toPx() }
    val crossArm = with(density) { 12.dp.toPx() }
    // Index of the corner being dragged, or -1 when none; the draw pass reads it to add the
    // highlight ring and the loupe.
    val active = remember { mutableIntStateOf(-1) }
    val canvasMod = Modifier
        .fillMaxWidth()
        .aspectRatio(ratio)
        .background(Material3Surface(), Shapes.button)
        .pointerInput(bmp, density) {
            awaitEachGesture {
                // requireUnconsumed = false lets a touch start a drag even when another handler
                // has already consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                // The canvas size in pixels, used to turn normalized corners into touch positions
                // and back.
                val w = size.width.toFloat(); val h = size.height.toFloat()
                val start = quadState.value
                // 命中：触点半径内最近的角点
                var hit = -1; var best = touchR * touchR
                for (i in 0..3) {
                    val dx = down.position.x - start[i * 2] * w; val dy = down.position.y - start[i * 2 + 1] * h
                    val dd = dx * dx + dy * dy
                    if (dd <= best) { best = dd; hit = i }
                }
                // A touch that hits no corner is neither consumed nor tracked, so a parent such as
                // the scrolling column can still use it.
                if (hit < 0) return@awaitEachGesture
                active.intValue = hit
                // Reports that a drag has started; the rectify page uses this to stop its column
                // from scrolling while a corner moves.
                onDragState.value(true)
                down.consume()
                while (true) {
                    val event = awaitPointerEvent()
                    // The drag ends when the tracked pointer drops out of the event or is no
                    // longer pressed.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    // Each move works on a copy, so the array the caller holds is never changed in
                    // place.
                    val cur = quadState.value.copyOf()
                    var x = change.position.x; var y = change.position.y
                    // 磁吸角点对齐：靠近其他角点时落到该角点上
                    for (j in 0..3) {
                        if (j == hit) continue
                        val jx = cur[j * 2] * w; val jy = cur[j * 2 + 1] * h
                        val dx = x - jx; val dy = y - jy
                        if (dx * dx + dy * dy < snapTol * snapTol) { x = jx; y = jy; break }
                    }
                    // Converts back to fractions and clamps to 0..1, so a corner can never be
                    // dragged off the image; coerceAtLeast(1f) avoids dividing by zero on a
                    // zero-sized layout.
                    cur[hit * 2] = (x / w.coerceAtLeast(1f)).coerceIn(0f, 1f)
                    cur[hit * 2 + 1] = (y / h.coerceAtLeast(1f)).coerceIn(0f, 1f)
                    // Every pointer move sends a whole new eight-float array to the caller, not
                    // only at release.
                    onQuadState.value(cur)
                    change.consume()
                }
                // Clears the highlight and reports the drag as over once the loop exits.
                active.intValue = -1
                onDragState.value(false)
            }
        }
        .drawWithContent {
            drawContent()   // 底图
            // Drawing reads the quad parameter, so each new quad from the caller redraws the
            // outline.
            val w = size.width; val h = size.height
            // The edges follow the array order 0→1→2→3→0, so corners stored out of order draw a
            // crossed shape.
            val path = Path().apply {
                moveTo(quad[0] * w, quad[1] * h); lineTo(quad[2] * w, quad[3] * h)
                lineTo(quad[4] * w, quad[5] * h); lineTo(quad[6] * w, quad[7] * h); close()
            }
            // A 12%-alpha fill first, then a 2 dp stroke of the same colour on top.
            drawPath(path, lineColor.copy(alpha = 0.12f))
            drawPath(path, lineColor, style = Stroke(width = 2.dp.toPx()))
            val a = active.intValue
            for (i in 0 until 4) {   // 角点：大圆点 + 外圈指示
                val center = Offset(quad[i * 2] * w, quad[i * 2 + 1] * h)
                // The amber ring behind the green dot marks the corner being dragged.
                if (i == a) drawCircle(Color(0xFFFFC400), handleR * 1.8f, center)
                drawCircle(Color(0xFF00C853), handleR, center)
                drawCircle(Color.White, handleR * 0.42f, center)
            }
            // 放大镜：拖动时把当前拖拽角的采样区域放大显示在手指上方（空间不足时移到下方）。
            if (a in 0..3) {
                val ctr = Offset(quad[a * 2] * w, quad[a * 2 + 1] * h)
                // The loupe sits loupeLift above the corner; if its top edge would leave the
                // canvas it moves the same distance below instead.
                var ly = ctr.y - loupeLift
                if (ly - loupeR < 0f) ly = ctr.y + loupeLift
                // Keeps the whole loupe circle on the canvas; coerceAtLeast keeps the clamp range
                // valid when the canvas is narrower or shorter than the loupe.
                val lx = ctr.x.coerceIn(loupeR, (w - loupeR).coerceAtLeast(loupeR))
                val ly2 = ly.coerceIn(loupeR, (h - loupeR).coerceAtLeast(loupeR))
                // Image pixels per canvas pixel, taken from the width only; this fits because the
                // canvas has the image's aspect ratio. Example: a 3000 px image on a 1000 px
                // canvas gives 3.
                val scale = img.width / w.coerceAtLeast(1f)
                // The sampled half-width in image pixels; with loupeR = 120 px and scale 3 it is
                // 120, so a 240 px square of the image, about 80 canvas px wide, fills the 240 px
                // loupe, about 3x zoom.
                val region = (loupeR * scale / 3f).toInt().coerceAtLeast(1)   // 采样半径（原图像素）
                // The corner position in image pixels, clamped to valid pixel indexes.
                val cx = (ctr.x * scale).toInt().coerceIn(0, img.width - 1); val cy = (ctr.y * scale).toInt().coerceIn(0, img.height - 1)
                // Near an image edge the sampling window is shifted to stay inside the image
                // instead of shrinking, so there the crosshair no longer sits exactly over the
                // corner.
                val sLeft = (cx - region).coerceIn(0, (img.width - region * 2).coerceAtLeast(0))
                val sTop = (cy - region).coerceIn(0, (img.height - region * 2).coerceAtLeast(0))
                // For images smaller than the window, the width and height are cut to what is
                // available, but never below 1 px.
                val sW = (region * 2).coerceAtMost(img.width - sLeft).coerceAtLeast(1)
                val sH = (region * 2).coerceAtMost(img.height - sTop).coerceAtLeast(1)
                val clip = Path().apply { addOval(Rect(Offset(lx - loupeR, ly2 - loupeR), Size(loupeR * 2, loupeR * 2))) }
                // The canvas state is saved before the oval clip and restored after the magnified
                // drawImage, so the clip affects only the loupe; the draw size is put back as
                // well.
                val saved = drawContext.size
                drawContext.canvas.save()
                drawContext.transform.clipPath(clip, ClipOp.Intersect)
                // Draws the source rectangle stretched into the loupe's square bounding box; the
                // oval clip trims it to a circle.
                drawImage(img, IntOffset(sLeft, sTop), IntSize(sW, sH), IntOffset((lx - loupeR).toInt(), (ly2 - loupeR).toInt()), IntSize((loupeR * 2).toInt(), (loupeR * 2).toInt()))
                drawContext.canvas.restore(); drawContext.size = saved
                // A white ring marks the loupe border, and two green lines form a crosshair at its
                // centre.
                drawCircle(Color.White, loupeR, Offset(lx, ly2), style = Stroke(width = 2.dp.toPx()))
                val mc = Color(0xFF00C853)
                drawLine(mc, Offset(lx - crossArm, ly2), Offset(lx + crossArm, ly2), strokeWidth = 1.5.dp.toPx())
                drawLine(mc, Offset(lx, ly2 - crossArm), Offset(lx, ly2 + crossArm), strokeWidth = 1.5.dp.toPx())
            }
        }
    // The base image fills the canvas with FillBounds, so a normalized corner lands on the same
    // pixel in the drawing as in the image.
    Box(canvasMod, contentAlignment = Alignment.TopStart) {
        // 底图（角点覆盖在其上）
        Image(bitmap = img, contentDescription = "原图（手动矫正）", modifier = Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
    }
}

/** 角点磁吸：靠近四边则贴边；靠近另一角点在该轴上的坐标则对齐。 */
internal fun snapAxis(raw: Float, q: FloatArray, idx: Int, axis: Int, tol: Float): Float {
    // axis 0 reads x and axis 1 reads y from the eight-float array. First the edges: with tol =
    // 0.02, raw 0.015 returns 0 and raw 0.985 returns 1.
    if (raw < tol) return 0f
    if (raw > 1f - tol) return 1f
    // Next, the same-axis coordinate of the other corners: raw 0.41 with another corner at 0.40
    // returns 0.40; the first match in index order wins, and if nothing matches, raw comes back
    // unchanged.
    for (j in 0 until 4) {
        if (j == idx) continue
        val v = q[j * 2 + axis]
        if (abs(raw - v) < tol) return v
    }
    return raw
}

/** 四点按顺序是否凸四边形。 */
internal fun isConvexQuad(q: FloatArray): Boolean {
    // pos and neg record which signs the cross products of consecutive edges have taken; a turn in
    // both directions means the shape is not convex.
    var pos = false
    var neg = false
    for (i in 0 until 4) {
        val x1 = q[((i + 1) % 4) * 2] - q[i * 2]
        val y1 = q[((i + 1) % 4) * 2 + 1] - q[i * 2 + 1]
        val x2 = q[((i + 2) % 4) * 2] - q[((i + 1) % 4) * 2]
        val y2 = q[((i + 2) % 4) * 2 + 1] - q[((i + 1) % 4) * 2 + 1]
        // The z-component of the cross product of the edge into corner i+1 and the edge out of it.
        // A bow-tie order such as (0,0), (1,1), (1,0), (0,1) gives -1, -1, 1 and returns false.
        val cross = x1 * y2 - y1 * x2
        if (cross > 0) pos = true
        if (cross < 0) neg = true
        if (pos && neg) return false
    }
    // If every cross product is zero, as for four collinear points, neither flag is set and the
    // result is true.
    return true
}

/**
 * 逐张准备「资产」：解码→检测/精细化角点→透视裁切→滤镜→保存原图/裁切/增强层与缩略图。
 * 画质在原图上算。
 * 已有完整产物且「未标脏」则直接复用；edit.dirty 为 true 时重新生成。
 */
internal fun prepareAllAssets(context: Context, onProgress: (Int, Int) -> Unit): Boolean {
    // An empty batch returns false, so the caller treats it as failure and does not move on.
    val n = CaptureSession.images.size
    if (n == 0) return false
    CaptureSession.images.forEachIndexed { idx, src ->
        onProgress(idx + 1, n)
        val edit = CaptureSession.editOf(src)
        val existing = CaptureSession.layers[src]
        // A photo keeps its layers when they are complete and its edit is not marked dirty; any
        // corner, filter or rotation change that sets dirty forces a rebuild.
        if (existing != null && existing.isComplete && !edit.dirty) return@forEachIndexed

        // Stale layers are deleted from disk and removed from the map before rebuilding, so a
        // failure later in this pass leaves no outdated entry for the photo.
        existing?.let { Img.deleteVariantDir(it.dir); CaptureSession.layers.remove(src) }

        // 按编辑旋转解码底图，与 quad 坐标系一致
        val original = Img.decodeForEdit(src, 3000, edit.rotation) ?: return false
        // Corner priority: the quad stored in the edit, then a detection at 1200 px refined by
        // refineQuadPrecise (or the raw detection when refining gives null), then the whole image.
        val quad = edit.quad
            ?: Img.detectDocQuad(original, 1200).takeIf { it.ok }?.let { d ->
                Img.refineQuadPrecise(original, d.quad) ?: d.quad
            }
            ?: Img.wholeQuad()
        edit.quad = quad
        // The quality report is computed only when none is stored, so a report saved by the
        // rectify page is kept.
        if (edit.qualityJson.isEmpty()) edit.qualityJson = Img.quality(original, quad).toJson()

        // The output size comes from the quad with a cap of 2600, and the warp uses that size.
        val (wo, ho) = Img.quadOutputSize(original, quad, 2600)
        val warped = Img.warp(original, quad, wo, ho)
        // 滤镜抛错时 enhanced 为 null，不阻断本页
        val enhanced = runCatching {
            // filterMode 1 and 2 match the black-and-white and gray buttons on the rectify page
            // (view modes 3 and 4); every other value uses the standard enhance.
            when (edit.filterMode) {
                1 -> Img.enhanceBlack(warped)
                2 -> Img.enhanceGray(warped)
                else -> Img.enhance(warped)
            }
        }.getOrNull()
        edit.enhanceOk = enhanced != null
        // The layer used for the thumbnail is the enhanced one only when useEnhanced is set and
        // enhancement worked; otherwise the plain warp.
        val cleaned = if (edit.useEnhanced && enhanced != null) enhanced else warped
        val thumb = Img.thumbOf(cleaned, 400)

        // 原图/裁切/增强/缩略图落盘
        val saved = Img.saveVariants(context, edit.dirId, original, warped, enhanced, thumb)
        // An incomplete save fails the whole pass; the photo is left without an entry in layers.
        if (!saved.isComplete) return false
        CaptureSession.layers[src] = saved
        edit.dirty = false
        // Recycling goes through recycleQuietly, which skips nulls and recycles each instance
        // once, in case two of these names point to the same bitmap.
        recycleQuietly(thumb, enhanced, warped, original)
    }
    // Success requires every photo in the session to end with a complete layer set, including any
    // reused without rebuilding.
    return CaptureSession.images.all { CaptureSession.layers[it]?.isComplete == true }
}

/** 回收位图，同一实例只回收一次，忽略异常。 */
private fun recycleQuietly(vararg bitmaps: Bitmap?) {
    // Bitmaps are tracked by identity hash, so recycleQuietly(a, null, a) recycles a only once; an
    // exception from recycle is swallowed.
    val seen = HashSet<Int>()
    for (b in bitmaps) {
        if (b != null && !b.isRecycled && seen.add(System.identityHashCode(b))) {
            runCatching { b.recycle() }
        }
    }
}

@Composable
private fun P06LegacyEntryScreen(controller: NavHostController) {
    // Every field of the form is a separate remembered state holder, so recognize, applyOcr and
    // the save function take the holders themselves and write into them.
    val repo = rememberRepo()
    val brain = rememberBrain()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val stem = remember { mutableStateOf("") }
    // 预加载：科目 / 知识点。
    val subjects = remember { mutableStateOf<List<Subject>>(emptyList()) }
    val kps = remember { mutableStateOf<List<Kp>>(emptyList()) }
    val subject = remember { mutableStateOf<Subject?>(null) }
    val kpSel = remember { mutableStateOf<Set<String>>(emptySet()) }
    val causeSel = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Holds a source key from SOURCE_LABELS, not the shown label; "homework" is the starting
    // value.
    val source = remember { mutableStateOf("homework") }
    // 0 means no stars chosen; the star row sets 1 to 5.
    val diff = remember { mutableIntStateOf(0) }
    val my = remember { mutableStateOf("") }
    val right = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val subjectMenu = remember { mutableStateOf(false) }
    val sourceMenu = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Set when the user confirms saving despite a similar question; the save then skips the
    // duplicate lookup.
    val force = remember { mutableStateOf(false) }
    // A non-null value opens the duplicate dialog and shows the first 80 characters of the older
    // question's stem.
    val similar = remember { mutableStateOf<Question?>(null) }
    val saveErr = remember { mutableStateOf<String?>(null) }
    // 识别状态。
    val recognizing = remember { mutableStateOf(false) }
    val ocrErr = remember { mutableStateOf<String?>(null) }        // OCR 失败 code
    val guessNote = remember { mutableStateOf<String?>(null) }     // 推测提示
    // 预加载科目（一次性，key=Unit）。
    LaunchedEffect(Unit) {
        // Subjects load on IO; the selection is then reset to null, so a subject is set only by
        // OCR matching or by the user.
        subjects.value = withContext(Dispatchers.IO) { loadSubjects(repo) }
        subject.value = null
        // 有图就进页自动识别一次。
        if (CaptureSession.images.isNotEmpty()) {
            // Runs recognition once on entry when the session has photos; saveErr is passed as the
            // message holder, which recognize clears at start.
            recognize(brain, scope, recognizing, ctx, ocrErr, saveErr, subject, stem, subjects, kpSel, diff, my, right, note, source, guessNote)
        }
    }
    // 科目改了才重新查 kp。
    LaunchedEffect(subject.value) {
        // Reloads the knowledge points when the subject changes; a null subject skips the load and
        // the previous list stays.
        val s = subject.value ?: return@LaunchedEffect
        withContext(Dispatchers.IO) { LoadKps(repo, s, kps)() }
    }

    PageScaffold("确认并保存", onBack = { controller.popBackStack() }) {
        // 疑似重复。
        similar.value?.let { s ->
            AlertDialog(
                onDismissRequest = { similar.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        force.value = true; similar.value = null
                        P06LegacyEntryScreen_Save(scope, subject, stem, saveErr, saving, force, repo, similar, ctx,
                            kpSel, causeSel, source, diff, my, right, note, controller)
                    }) { Text("仍保存为新题") }
                },
                dismissButton = {
                    TextButton(onClick = { similar.value = null; force.value = false }) { Text("取消") }
                },
                title = { Text("疑似已存在相似题") },
                text = { Text("找到 1 道相似旧题，是否仍要保存为新题？\n\n${s.stem.take(80)}") },
            )
        }
        if (recognizing.value) {
            LoadingBlock("正在识别…（进来就自动识别，约 5 秒）")
        }
        if (saveErr.value != null) {
            // Dismissing the card clears the error.
            ErrorCard(saveErr.value!!) { saveErr.value = null }
        }
        // OCR 失败卡。
        ocrErr.value?.let { msg ->
            ErrorBlock(
                message = msg,
                onRetry = {
                    recognize(brain, scope, recognizing, ctx, ocrErr, saveErr, subject, stem, subjects, kpSel, diff, my, right, note, source, guessNote)
                },
                onFinish = { controller.popBackStack() },
            )
        }
        // Shown only after layers exist; the label comes from the current photo's viewMode, with 0
        // when there is no current photo.
        if (CaptureSession.layers.isNotEmpty()) {
            val cur = CaptureSession.current()
            val mode = if (cur != null) CaptureSession.editOf(cur).viewMode else 0
            Hint(
                "这张图已保存 4 层：原图 / 校正图 / 增强图 / 缩略图。"
                    + "识别用的是你在上一屏选的那张：${
                        when (mode) {
                            0 -> "增强图"
                            1 -> "校正图"
                            2 -> "原图"
                            3 -> "黑白图"
                            4 -> "灰度图"
                            else -> "增强图"
                        }
                    }（想换就回去点别的档位）。"
            )
        }

        SectionTitle("识别结果")
        OutlinedTextField(
            value = stem.value,
            onValueChange = { stem.value = it },
            label = { Text("题干（可改；记得核对 LaTeX）") },
            modifier = Modifier.fillMaxWidth().height(160.dp),
        )
        // 重新识别 / 插入图形；识别中禁用重新识别。
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Dimens.s2),
            modifier = Modifier.padding(vertical = Dimens.s2),
        ) {
            // Disabled while recognition runs; recognize also returns early in that case, so a
            // second call cannot start in parallel.
            SecondaryButton("重新识别", enabled = !recognizing.value, onClick = {
                recognize(brain, scope, recognizing, ctx, ocrErr, saveErr, subject, stem, subjects, kpSel, diff, my, right, note, source, guessNote)
            })
            SecondaryButton(
                "插入图形",
                onClick = ShowFrameUnsupportedToast(ctx),
            )
        }
        Hint("公式可写成 \$x^2\$ 形式；识别可能有误差，请核对后保存。")
        // LaTeX 预览。
        if (stem.value.isNotBlank()) {
            CardBox(title = null) {
                com.quadabex.study.ui.components.LatexPreviewToggle(text = stem.value)
            }
        }

        SectionTitle("归类")
        // 识别给出的推测提示。
        guessNote.value?.let { Hint(it) }
        Box(contentAlignment = Alignment.TopStart) {
            SecondaryButton("学科：${subject.value?.name ?: "请选择"}",
                onClick = { subjectMenu.value = true })
            DropdownMenu(expanded = subjectMenu.value, onDismissRequest = { subjectMenu.value = false }) {
                // Picking a subject also clears the selected knowledge points; the subject change
                // then triggers the reload for the new subject.
                subjects.value.forEach { s ->
                    DropdownMenuItem(
                        text = { Text(s.name) },
                        onClick = {
                            subject.value = s; kpSel.value = emptySet(); subjectMenu.value = false
                            // 用户改科目 = 用户校正，自动清掉推测提示。
                            guessNote.value = null
                        },
                    )
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.s1),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            Text("知识点：", fontSize = TextSizes.aux)
        }
        LazyRow {
            // Keys come from Kp.id, so ids in kps must be unique, or the lazy list rejects the
            // duplicate key. The selection holds names, as recognition's kpGuess and the save do.
            // A toggle builds a new set instead of changing the old one, so the
            // state sees a new value and recomposes.
            items(kps.value, key = { it.id }) { k ->
                IChip(k.name, selected = k.name in kpSel.value, onClick = {
                    kpSel.value = kpSel.value.toMutableSet()
                        .also { set -> if (k.name in set) set.remove(k.name) else set.add(k.name) }
                })
            }
        }
        Hint("可留空，之后 AI 会帮你归类")

        SectionTitle("错因")
        // Causes are listed from AppDatabase.CAUSES each time this composes, and a cause without
        // an entry in CAUSE_LABELS shows its raw value.
        LazyRow { items(CAUSE_ALL, key = { it }) { c ->
            IChip(CAUSE_LABELS[c] ?: c, selected = c in causeSel.value, onClick = {
                causeSel.value = causeSel.value.toMutableSet()
                    .also { s -> if (c in s) s.remove(c) else s.add(c) }
            })
        } }

        SectionTitle("来源与难度")
        Box {
            SecondaryButton("来源：${sourceLabel(source.value)}",
                onClick = { sourceMenu.value = true })
            DropdownMenu(expanded = sourceMenu.value, onDismissRequest = { sourceMenu.value = false }) {
                // Menu items come from SOURCE_LABELS in insertion order; picking one stores its
                // key.
                SOURCE_LABELS.forEach { (k, v) ->
                    DropdownMenuItem(text = { Text(v) }, onClick = { source.value = k; sourceMenu.value = false })
                }
            }
        }
        Row(modifier = Modifier.padding(vertical = Dimens.s2),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            Text("难度：", fontSize = TextSizes.aux)
            // Tapping star i sets the difficulty to i, e.g. tapping the third shows ★★★☆☆.
            for (i in 1..5) {
                Text(if (i <= diff.value) "★" else "☆",
                    modifier = Modifier.clickable { diff.value = i }.padding(horizontal = 2.dp),
                    fontSize = TextSizes.pageTitle)
            }
        }

        SectionTitle("补充（都可空）")
        OutlinedTextField(
            value = my.value, onValueChange = { my.value = it },
            label = { Text("我的答案") }, modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = right.value, onValueChange = { right.value = it },
            label = { Text("参考答案") }, modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = note.value, onValueChange = { note.value = it },
            label = { Text("笔记 / 思路") }, modifier = Modifier.fillMaxWidth().height(100.dp),
        )

        // The button is disabled and relabelled while saving, which blocks a second save until the
        // first one finishes.
        PrimaryButton(
            if (saving.value) "保存中…" else "保存",
            enabled = !saving.value,
            onClick = {
                P06LegacyEntryScreen_Save(scope, subject, stem, saveErr, saving, force, repo, similar, ctx, kpSel, causeSel, source, diff, my, right, note, controller)
            },
        )
    }
}

/**
 * 把识别结果预填进录入表单：只填有值的字段；我的答案、正确答案、解析仅在表单里还空着时才填。
 */
private fun applyOcr(
    stem: MutableState<String>,
    subjects: MutableState<List<Subject>>,
    subject: MutableState<Subject?>,
    selKp: MutableState<Set<String>>,
    diff: MutableIntState,
    myAnswer: MutableState<String>,
    correctAnswer: MutableState<String>,
    note: MutableState<String>,
    sourceType: MutableState<String>,
    guessNote: MutableState<String?>,
    context: Context,
    o: JSONObject
) {
    // Collects a label for each field filled, for the summary hint and toast at the end.
    val fields = mutableListOf<String>()
    // A missing confidence counts as "medium", so only an explicit "low" adds the extra warning.
    val confidence = o.optText("confidence") ?: "medium"
    // 题干：优先 stem；没有则用整段 rawText 兜底
    val s = (o.optText("stem")?.trim().orEmpty()
        .ifBlank { o.optText("rawText")?.trim().orEmpty() })
    if (s.isNotBlank()) { stem.value = s; fields += "题干" }
    // 学科：仅在已有学科里按名称相等或互相包含匹配到时才填
    val guess = o.optText("subjectGuess")?.trim().orEmpty()
    // Matching is by equality or by either name containing the other, taking the first subject in
    // list order; e.g. the guess "高中数学" matches a subject named "数学".
    if (guess.isNotBlank()) {
        subjects.value.firstOrNull {
            it.name == guess || guess.contains(it.name) || it.name.contains(guess)
        }?.let { subject.value = it; fields += "学科「${it.name}」" }
    }
    // 知识点：并入已选集合
    val ids = o.optJSONArray("kpGuess")?.textList().orEmpty()
    if (ids.isNotEmpty()) {
        selKp.value = selKp.value + ids
        fields += "知识点 ${ids.size} 个"
    }
    // 难度：只接收 1..5
    val d = o.optInt("difficulty", 0)
    if (d in 1..5) { diff.intValue = d; fields += "难度 $d 星" }
    val answer = o.optText("answer")?.trim().orEmpty()
    // Answers and notes fill only blank fields, so anything the user typed survives a re-run.
    if (answer.isNotBlank() && myAnswer.value.isBlank()) { myAnswer.value = answer; fields += "我当时的答案" }
    // "standardAnswer" is read only when "correctAnswer" gives null; "analysis" backs up
    // "solution" the same way.
    val correct = (o.optText("correctAnswer") ?: o.optText("standardAnswer"))?.trim().orEmpty()
    if (correct.isNotBlank() && correctAnswer.value.isBlank()) { correctAnswer.value = correct; fields += "正确答案" }
    val solution = (o.optText("solution") ?: o.optText("analysis"))?.trim().orEmpty()
    if (solution.isNotBlank() && note.value.isBlank()) { note.value = solution; fields += "解析" }
    val src = o.optText("sourceType")?.trim().orEmpty()
    // Only the six known source keys are accepted, the same keys as SOURCE_LABELS; anything else
    // leaves the source unchanged.
    if (src in listOf("homework", "exam_weekly", "exam_monthly", "exam_mock", "practice", "other")) {
        sourceType.value = src; fields += "来源"
    }
    // 告诉用户预填了什么（低置信度单独标注，提醒务必核对）。
    guessNote.value = if (fields.isEmpty()) null
    else if (confidence == "low") "AI 预填了：${fields.joinToString("、")}（置信度低，务必核对或直接改）"
    else "AI 预填了：${fields.joinToString("、")}　·　全都可以直接改"
    toast(context, if (fields.isEmpty()) "已识别，请核对" else "已识别并填好，请核对后保存")
}

/** 对当前图片做 OCR 识别，成功后用结果预填表单。 */
internal fun recognize(
    brain: Brain,
    scope: CoroutineScope,
    recognizing: MutableState<Boolean>,
    context: Context,
    ocrErrorCode: MutableState<String?>,
    ocrMessage: MutableState<String?>,
    subject: MutableState<Subject?>,
    stem: MutableState<String>,
    subjects: MutableState<List<Subject>>,
    selKp: MutableState<Set<String>>,
    diff: MutableIntState,
    myAnswer: MutableState<String>,
    correctAnswer: MutableState<String>,
    note: MutableState<String>,
    sourceType: MutableState<String>,
    guessNote: MutableState<String?>,
    manual: Boolean = false
) {
    // Returns early while a run is active; the flag is set before the coroutine starts.
    if (recognizing.value) return
    val imgPath = CaptureSession.current()
    if (imgPath == null) {
        // With no image, a manual call stays silent and an automatic one shows a toast; in both
        // cases no state changes.
        if (!manual) toast(context, "没有可识别的图片，手动输入即可")
        return
    }
    // E1001 is reported at once when OCR is not available; recognizing is never set in this case.
    if (!brain.hasAi(Capability.OCR)) {
        ocrErrorCode.value = "E1001"; return
    }
    // The previous error code and the message holder are cleared as the run starts.
    recognizing.value = true; ocrErrorCode.value = null; ocrMessage.value = null
    scope.launch {
        // 按当前编辑视图挑选用于识别的图片
        val toSend = Img.bestForOcr(
            imgPath,
            CaptureSession.layers[imgPath],
            CaptureSession.editOf(imgPath).viewMode
        )
        // Encoding runs on IO; a null result ends the run with E1009.
        val input = withContext(Dispatchers.IO) { ocrImageBase64(toSend) }
        if (input == null) {
            recognizing.value = false; ocrErrorCode.value = "E1009"; return@launch
        }
        val r = withContext(Dispatchers.IO) { recognizeWithSubject(brain, input, subject) }
        // The flag is cleared before the result is applied, so the retry button comes back
        // whichever way the run ends.
        recognizing.value = false
        // Success needs r.ok and a JSONObject payload; otherwise the reply's code is shown, or
        // E1007 when it has none.
        val o = r.data as JSONObject?
        if (r.ok && o != null) applyOcr(
            stem, subjects, subject, selKp, diff, myAnswer, correctAnswer, note, sourceType,
            guessNote, context, o
        ) else ocrErrorCode.value = r.code ?: "E1007"
    }
}

/** 图像校正页：逐张解码、检测四角、透视校正与增强，可切换预览模式或手动调整四角。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun P05RectifyScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 左右切换：CaptureSession 维护待处理图片与当前位置。
    val pos = remember { mutableIntStateOf(CaptureSession.index.coerceAtLeast(0)) }
    val path = CaptureSession.images.getOrNull(pos.intValue)
    // With no photo at this index, only the empty state is shown and everything below is skipped.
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
    // The page count as state; it is re-read from the session when thumbVersion changes, and the
    // pager's pageCount lambda follows it.
    val sz = remember { mutableIntStateOf(CaptureSession.images.size) }
    val timelineExpanded = remember { mutableStateOf(false) }
    val thumbVersion = remember { mutableIntStateOf(0) }
    // The starting page clamped into 0..size-1; an empty count gives 0.
    val safeIndex = pos.intValue.coerceIn(0, (sz.intValue - 1).coerceAtLeast(0))
    val pagerState = rememberPagerState(
        initialPage = safeIndex,
        pageCount = { sz.intValue },
    )

    // Pager to pos: each settled page change is copied into pos.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect { page ->
            pos.intValue = page
        }
    }

    // pos to pager: scrolls only when the two differ and pos is in range, so the two effects do
    // not keep triggering each other.
    LaunchedEffect(pos.intValue) {
        if (pagerState.currentPage != pos.intValue && pos.intValue in 0 until sz.intValue) {
            pagerState.animateScrollToPage(pos.intValue)
        }
    }

    // Every holder keyed on path resets when the page changes, so each photo starts from fresh
    // pipeline state.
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
    // Starts at 0 for each photo; the re-warp effect ignores 0 and runs only after a corner change
    // bumps it.
    val warpTick = remember(path) { mutableIntStateOf(0) }
    val renderBusy = remember(path) { mutableStateOf(false) }
    val showTips = remember(path) { mutableStateOf(true) }
    val loadMsg = remember(path) { mutableStateOf<String?>(null) }
    val committing = remember(path) { mutableStateOf(false) }
    val commitStep = remember(path) { mutableIntStateOf(0) }
    val outputReady = remember(path) { mutableStateOf(false) }
    val cornerDragging = remember(path) { mutableStateOf(false) }
    // Scroll position of the page column, shared across photos.
    val imageScroll = rememberScrollState()

    // 换图或旋转后从头跑一遍：解码 → 质量检测 → 四角检测 → 透视校正 → 增强 → 完成。
    LaunchedEffect(path, rotation.intValue) {
        // Clears every previous output first, so stale bitmaps from the old path or rotation are
        // never shown while the new run is in progress.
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
        // Normalizes into 0..359, e.g. -90 gives 270 and 450 gives 90.
        val rot = ((rotation.intValue % 360) + 360) % 360
        // 解码失败：给出提示，让用户重拍或重新选图。
        val decoded = withContext(Dispatchers.Default) { Img.decode(path, rot) }
        // Stage 0 hides the pager spinner and disables the next-step button; loadMsg shows the
        // error card and the link back.
        if (decoded == null) {
            stage.intValue = 0
            loadMsg.value = "这张图片打不开了，可能已损坏（E1009）。可以重拍或回上一屏重新选。"
            return@LaunchedEffect
        }
        basePreview.value = decoded
        // The longer of the two values from Img.fileMeta is passed into the quality reports.
        val meta = Img.fileMeta(path)
        val longSide = maxOf(meta.first, meta.second)

        // 质量检测。
        stage.intValue = 2
        stageText.value = "质量检测"
        // A first report is built from the decoded bitmap alone; a second one after corner
        // detection replaces it.
        val rep = withContext(Dispatchers.Default) { Img.qualityReport(decoded, longSide) }
        report.value = rep
        stage.intValue = 3
        stageText.value = "四角检测"

        // 四角检测，再做精修。
        val detect = withContext(Dispatchers.Default) { Img.detectQuad(decoded) }
        // preciseQuad may return null, which the log prints as "null".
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
        // The photo counts as detected when this run succeeded or when an earlier automatic
        // detection was saved for it.
        isDetected.value = ok || quadAuto

        // 结合四角检测结果重新生成质量报告。
        val repR = withContext(Dispatchers.Default) { Img.qualityReport(decoded, longSide, detect, ok || quadAuto) }
        report.value = repR
        stage.intValue = 4
        // The warp is skipped only when detection failed, no earlier automatic quad exists and
        // nothing was saved; the rectify call then gets false.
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

        // The results go into the session edit: the normalized rotation, the quad, whether it was
        // automatic, the quality JSON and whether enhancement worked.
        ses.apply {
            this.rotation = rot
            this.quad = savedQuad ?: q
            this.quadAuto = ok || quadAuto
            qualityJson = repR.toJson()
            enhanceOk = out != null
        }
        // persistDraft is called once the edit is updated, before the finishing stage.
        CaptureSession.persistDraft()

        delay(100)
        stage.intValue = 7
        stageText.value = "完成"
        // outputReady is one of the conditions for writing the preview file.
        outputReady.value = true
    }

    // 手动调整四角后重算校正与增强。
    LaunchedEffect(warpTick.intValue) {
        // 0 is the starting value, so the effect does nothing on first composition.
        if (warpTick.intValue == 0) return@LaunchedEffect
        val base = basePreview.value ?: return@LaunchedEffect
        val q = quad.value ?: return@LaunchedEffect
        outputReady.value = false
        renderBusy.value = true
        // Each tick restarts this effect, and a new tick during this delay cancels the pending
        // run, so a fast drag renders only the quad still current 140 ms after the last move.
        delay(140)
        val res = withContext(Dispatchers.Default) {
            // The rectify call uses the decoded source with the warp forced on, since the user
            // chose the corners.
            val bmp = Img.rectify(base, q, true)
            bmp to Img.enhance(bmp)
        }
        showBmp.value = res.first
        enhBmp.value = res.second
        enhOk.value = res.second != null
        // Black-and-white and gray previews are cleared so the effect below rebuilds them from the
        // new warp.
        bwPreview.value = null
        grayPreview.value = null
        renderBusy.value = false
        outputReady.value = true
    }

    // 黑白/灰度预览按需生成。
    LaunchedEffect(displayMode.intValue, showBmp.value) {
        // Uses the warped image, or the decoded one before a warp exists; each filtered preview is
        // built once per warp and then reused.
        val base = showBmp.value ?: basePreview.value ?: return@LaunchedEffect
        when (displayMode.intValue) {
            3 -> if (bwPreview.value == null) {
                bwPreview.value = withContext(Dispatchers.Default) { Img.blackWhite(base) }
            }
            4 -> if (grayPreview.value == null) {
                grayPreview.value = withContext(Dispatchers.Default) { Img.gray(base) }
            }
        }
    }

    // Tips of kind "blur" are left out of the suggestion card.
    val suggestions = report.value?.tips().orEmpty().filter { it.kind != "blur" }
    // The bitmap for the pager, or null during manual corner editing. Each mode falls back through
    // the layers that exist, e.g. mode 3 before its black-and-white image is ready shows the
    // enhanced or warped image.
    val vm = when {
        manualEdit.value -> null
        displayMode.intValue == 2 -> basePreview.value
        displayMode.intValue == 1 -> showBmp.value ?: basePreview.value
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
    // The one-line caption under the tips, with suffixes for adjusted corners and for a render in
    // progress.
    val compact = run {
        val sb = StringBuilder("预览：" + previewTitle)
        if (manualEdit.value && adjusted.value) sb.append(" · 已调整裁剪区域")
        if (renderBusy.value) sb.append(" · 重算中…")
        sb.toString()
    }

    // Runs on first composition and after every reorder or delete, clamping pos to the session
    // index within the current size.
    LaunchedEffect(thumbVersion.intValue) {
        sz.intValue = CaptureSession.images.size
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
        if (stage.intValue != 7 || !outputReady.value || renderBusy.value || manualEdit.value) return@LaunchedEffect
        // The file write runs on IO; a null result skips setPreview and leaves the stored preview
        // as it was.
        val saved = withContext(Dispatchers.IO) { writeCapturePreviewOrNull(ctx, path, bmp) } ?: return@LaunchedEffect
        CaptureSession.setPreview(path, saved)
    }

    PageScaffold(
        title = "图像校正",
        onBack = { nav.popBackStack() },
        scrollContent = false,
    ) {
        // Column scrolling is turned off while a corner is dragged, so the drag moves only the
        // corner.
        Column(Modifier.weight(1f).verticalScroll(imageScroll, enabled = !cornerDragging.value)) {
            // 清掉保存的四角，按原图重新检测并重算。
            fun redetect() {
                val src = basePreview.value ?: return
                scope.launch {
                    outputReady.value = false
                    stage.intValue = 3
                    stageText.value = "四角检测"
                    val detect = withContext(Dispatchers.Default) { Img.detectQuad(src) }
                    val q = if (detect.ok) detect.quad else Img.wholeQuad()
                    val edit = CaptureSession.editOf(path)
                    edit.quad = null
                    edit.quadAuto = false
                    edit.dirty = true
                    quad.value = q
                    isDetected.value = detect.ok
                    stage.intValue = 7
                    stageText.value = "完成"
                    // The tick bump runs the re-warp effect with the new quad.
                    warpTick.intValue += 1
                }
            }

            // Maps view modes to the filter used for the final layer: 3→1, 4→2, all others →0.
            // Example: switching from 3 to 0 changes the filter from 1 to 0 and marks the edit
            // dirty; 0↔1↔2 changes nothing.
            fun setMode(mode: Int) {
                displayMode.intValue = mode
                CaptureSession.editOf(path).apply {
                    viewMode = mode
                    // 黑白/灰度决定最终增强层的滤镜；改了滤镜要重新出图。
                    val filter = when (mode) { 3 -> 1; 4 -> 2; else -> 0 }
                    if (filter != filterMode) { filterMode = filter; dirty = true }
                }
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
                    // Only the pager is scrolled; the snapshotFlow collector copies the new page
                    // into pos.
                    if (canPrev) scope.launch { pagerState.animateScrollToPage(pos.intValue - 1) }
                }
                Text("${pos.intValue + 1} / ${sz.intValue}", fontSize = TextSizes.body)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The reorder button shows only with two or more photos and is disabled once
                    // CaptureSession.canReorderImages() returns false.
                    if (CaptureSession.images.size > 1) {
                        IconButton(
                            onClick = { timelineExpanded.value = true },
                            enabled = CaptureSession.canReorderImages(),
                        ) {
                            Icon(Icons.Filled.Menu, contentDescription = "调整顺序")
                        }
                    }
                    IconButton(
                        // Rotating drops the quad fitted to the old orientation, so the pipeline detects again.
                        onClick = RotateRightAction(path, outputReady, rotation),
                        enabled = basePreview.value != null,
                    ) {
                        Icon(Icons.Filled.Refresh, contentDescription = "旋转 90°")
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
            // During a commit the progress shows at least step 1 of the batch size, so it never
            // reads 0.
            if (committing.value) {
                LoadingBlock("正在生成四层图像 ${commitStep.intValue.coerceAtLeast(1)}/${CaptureSession.images.size}…")
            } else if (stage.intValue in 1 until 7) {
                // Stages 1 to 6 show as x/6; stage 0 (decode failed) and 7 (done) show no progress
                // block.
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

            // The editor works on the decoded, rotated image rather than the warp, so the corners
            // refer to the same coordinates that detection used.
            if (manualEdit.value && basePreview.value != null && quad.value != null) {
                CornerEditor(
                    basePreview.value!!,
                    quad.value!!,
                    { q ->
                        quad.value = q
                        adjusted.value = true
                        CaptureSession.editOf(path).apply { this.quad = q; dirty = true }
                        outputReady.value = false
                        warpTick.intValue += 1
                    },
                    { cornerDragging.value = it },
                )
                Hint("手动矫正：拖动四个角对齐题目，松手后自动重算校正与增强")
                Row(
                    Modifier.fillMaxWidth().padding(top = Dimens.s1),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Resets to the whole-image quad and stores it like a manual edit, so
                    // prepareAllAssets rebuilds this photo.
                    TextLink("重置四角（用整图）") {
                        val q = Img.wholeQuad()
                        quad.value = q
                        adjusted.value = true
                        CaptureSession.editOf(path).apply { this.quad = q; dirty = true }
                        outputReady.value = false
                        warpTick.intValue += 1
                    }
                    TextLink("重新自动检测") { redetect() }
                }
            } else {
                // Only the current page draws the bitmap; other pages show a spinner unless the
                // pipeline failed with stage 0.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxWidth().height(400.dp).background(Material3Surface(), Shapes.button),
                    userScrollEnabled = !cornerDragging.value && !manualEdit.value,
                ) { page ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        val bmp = vm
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
                    // Runs the same re-detection as the link inside the manual editor.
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
                    // The action object is built with the context passed in and its behaviour is
                    // defined elsewhere; this button only forwards the click to it.
                    SecondaryButton("拆分这张图", onClick = MultiQuestionHintAction(ctx))
                }
                Box(Modifier.weight(1f)) {
                    // Deletes the photo and its layer folder; pos is clamped after removal, and path is
                    // re-read on recomposition. An emptied batch pops back.
                    SecondaryButton("删掉这张", onClick = DeletePageAction(path, nav, pos, sz))
                }
            }

            // The link back shows only while a load or commit error message is present.
            if (loadMsg.value != null) {
                TextLink("返回上一屏重新选图 →") { nav.popBackStack() }
            }
            // Numbered links jump straight to a photo; setting pos makes the pager scroll there.
            if (CaptureSession.images.size > 1) {
                Hint("左右滑动图片区域切换照片，共 ${sz.intValue} 张")
                LazyRow(Modifier.padding(vertical = Dimens.s2)) {
                    items(sz.intValue) { i ->
                        TextLink(if (i == pos.intValue) "[${i + 1}]" else "${i + 1}") { pos.intValue = i }
                    }
                }
            }
        }

        // Disabled during a commit and when the current photo failed to decode (stage 0).
        PrimaryButton(
            if (committing.value) "生成中…"
            else if (CaptureSession.images.size > 1) "全部使用" else "下一步",
            enabled = !committing.value && stage.intValue != 0,
        ) {
            // 成功后进入批量识别录入页；失败信息显示在 loadMsg。
            commitAll(scope, committing, loadMsg, ctx, commitStep) { nav.navigate(R.entry()) }
        }

        // The dialog closes by itself once reordering is no longer allowed, even if it was open.
        if (timelineExpanded.value && CaptureSession.canReorderImages()) {
            CaptureImageOrderDialog(
                CaptureSession.images.toList(),
                { timelineExpanded.value = false },
            ) { order ->
                // Photos deleted in the dialog leave the batch first; the rest are then reordered.
                CaptureSession.images.filter { it !in order }.forEach { gone ->
                    CaptureSession.layers[gone]?.let { Img.deleteVariantDir(it.dir) }
                    // The filter builds a new list before the loop, so removing from
                    // CaptureSession.images does not disturb the iteration; each gone path has its
                    // layer folder deleted first when it has one.
                    CaptureSession.removeAt(CaptureSession.images.indexOf(gone))
                }
                // When the dialog removed every photo, it closes and the page pops, since nothing
                // is left to rectify.
                if (CaptureSession.images.isEmpty()) {
                    timelineExpanded.value = false
                    nav.popBackStack()
                    return@CaptureImageOrderDialog
                }
                ApplyImageOrderAction(pos, thumbVersion, timelineExpanded)(order)
                // The bump re-reads the batch size and clamps pos, so the pager and links match
                // the new order and count.
                thumbVersion.intValue += 1
            }
        }
    }
}

// This file holds the last part of the capture pages: the save action for the
// legacy entry screen and a label mapper for sources.
internal fun P06LegacyEntryScreen_Save(
    scope: kotlinx.coroutines.CoroutineScope,
    subjectState: MutableState<Subject?>,
    stemState: MutableState<String>,
    errState: MutableState<String?>,
    savingState: MutableState<Boolean>,
    forceNewState: MutableState<Boolean>,
    repo: Repo,
    similarToState: MutableState<Question?>,
    context: android.content.Context,
    kpState: MutableState<Set<String>>,
    causeState: MutableState<Set<String>>,
    sourceTypeState: MutableState<String>,
    difficultyState: MutableIntState,
    myAnswerState: MutableState<String>,
    correctAnswerState: MutableState<String>,
    noteState: MutableState<String>,
    controller: NavHostController,
) {
    // Stem is checked before subject, so with both missing only the stem message shows.
    val subject = subjectState.value
    if (stemState.value.isBlank()) {
        errState.value = "请填写题目内容（至少一个字符）"
        return
    }
    if (subject == null) {
        errState.value = "请选择学科"
        return
    }
    // saving is set before the coroutine starts, which disables the save button at once.
    savingState.value = true
    errState.value = null

    scope.launch {
        // 重复题检测（除非用户已确认“重复题时”仍要入库重复题）
        if (!forceNewState.value) {
            // The lookup uses the trimmed stem on IO; a match stops the save, clears saving and
            // opens the dialog, whose confirm button sets force and calls this again.
            val dup = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                repo.findSimilarQuestion(stemState.value.trim())
            }
            if (dup != null) {
                savingState.value = false
                similarToState.value = dup
                return@launch
            }
        }

        // saveQuestionResult returns a Result: success brings back the saved question, failure its
        // exception, whose message ends up in the error text.
        val result = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            saveQuestionResult(
                repo, subject, context, stemState, kpState, causeState, sourceTypeState,
                difficultyState, myAnswerState, correctAnswerState, noteState,
            )
        }

        // saving is cleared before either branch, so the button comes back after a failure too.
        savingState.value = false
        result.onSuccess { question ->
            CaptureSession.clear()
            toast(context, "已保存，明天开始会提醒你复习")
            controller.navigate(R.detail(question.id)) {
                launchSingleTop = true
            }
        }.onFailure { err ->
            errState.value = "E1010 保存失败：${err.message}"
        }
    }
}

/**
 * A getter, so every read returns the current AppDatabase.CAUSES instead of a copy taken at
 * startup.
 */
private val CAUSE_ALL: List<String> get() = AppDatabase.CAUSES

// The causes are stored under their shown names, so no cause needs a separate label.
private val CAUSE_LABELS: Map<String, String> = emptyMap()

// Keys are the stored source types, values the labels shown in the menu.
private val SOURCE_LABELS = linkedMapOf(
    "homework" to "作业", "exam_weekly" to "周测", "exam_monthly" to "月考",
    "exam_mock" to "模拟卷", "practice" to "练习", "other" to "其它",
)

/**
 * Turns a stored source key into its label with the same pairs as SOURCE_LABELS; any unknown key,
 * including an empty one, shows "其它".
 */
private fun sourceLabel(key: String) = when (key) {
    "practice" -> "练习"
    "homework" -> "作业"
    "exam_mock" -> "模拟卷"
    "exam_weekly" -> "周测"
    "exam_monthly" -> "月考"
    else -> "其它"
}
