package com.quadabex.study.ui.pages

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.CameraCaptureOverlay
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.util.Img
import com.quadabex.study.util.uuid
import java.io.File

private const val FINAL_MAX = 3000
private const val PREVIEW_MAX = 1600
private const val RECTIFIED_MAX = 2600

/** Lets the user take or import up to 9 photos, preview the batch and move on to rectification. */
@Composable
fun P04CaptureScreen(nav: NavHostController, albumMode: Boolean) {
    val context = LocalContext.current
    val tmpDir = remember { java.io.File(context.filesDir, "images/tmp").apply { mkdirs() } }
    // This mirrors CaptureSession.images.size as Compose state. Every mutation site below
    // reassigns it so the counter and thumbnail row recompose.
    val count = remember { mutableIntStateOf(CaptureSession.images.size) }
    val permissionDenied = remember { mutableStateOf(false) }
    val cameraOn = remember { mutableStateOf(false) }

    val pickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(maxItems = 9)) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // This caps the batch at 9 whatever the picker returns. Photos already in the session
            // are not subtracted from that limit here.
            uris.take(9).forEach { uri ->
                val dest = java.io.File(tmpDir, "cap_${uuid()}.jpg")
                // Only successful copies are added. A null result from copyUri skips that item
                // without any message.
                Img.copyUri(context, uri, dest)?.let { CaptureSession.add(it.absolutePath) }
            }
            count.value = CaptureSession.images.size
            // lastIndex is -1 when nothing was copied, so it is clamped to 0.
            CaptureSession.index = (CaptureSession.images.lastIndex).coerceAtLeast(0)
            nav.navigate("rectify")
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraOn.value = true else permissionDenied.value = true
    }

    if (cameraOn.value) {
        // Back closes the camera overlay instead of leaving the screen. It is only registered
        // while the overlay is shown.
        BackHandler { cameraOn.value = false }
        // Newest first, at most five. asReversed is a view, and take copies those entries into a
        // new list.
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
                    CaptureSession.index = nextIndex
                } else {
                    // The index before the removed photo, clamped into range. Removing index 3 of
                    // 5 leaves 4 photos and selects 2. Removing index 0, or a path not found (-1),
                    // gives 0. An emptied session gives coerceIn(0, 0), so 0.
                    CaptureSession.index = (removedIndex - 1).coerceIn(0, (CaptureSession.images.lastIndex).coerceAtLeast(0))
                }
                count.value = CaptureSession.images.size
            },
            photos = recent
        )
        // Returning here keeps the scaffold, the album LaunchedEffect and the selectedIndex state
        // out of composition while the camera is open. When the camera closes they re-enter
        // composition fresh, so selectedIndex is re-read from CaptureSession.index and album mode
        // opens the picker again.
        return
    }

    // In album mode the system picker opens right away.
    LaunchedEffect(albumMode) {
        // This is keyed on albumMode, so it reruns only when that flag changes or the effect
        // re-enters composition.
        if (albumMode) openAlbum(pickerLauncher)
    }

    // This is read once per entry into composition. Thumbnail taps change only this local value
    // until the finish button writes it back.
    val selectedIndex = remember { mutableIntStateOf(CaptureSession.index.coerceAtLeast(0)) }

    PageScaffold(title = "拍照与导入", onBack = { nav.popBackStack() }, scrollable = false) {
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
            // getOrNull keeps a stale selectedIndex past the end of the list from crashing. The
            // preview then shows the empty placeholder.
            val selected = CaptureSession.images.getOrNull(selectedIndex.intValue)
            // The preview shows the path returned by previewPath, which need not be the captured
            // file itself.
            val displayPath = selected?.let { CaptureSession.previewPath(it) }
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
                        // The label is 1-based, while selectedIndex is 0-based.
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
            // Dismissing the card clears the flag. The next denial shows it again.
            if (permissionDenied.value) ErrorCard("需要相机权限才能拍题，也可以从相册导入") { permissionDenied.value = false }
            // The thumbnails and the finish button appear only once at least one photo exists.
            // Otherwise only a back action is offered.
            if (count.value > 0) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("本批照片", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    Text("${CaptureSession.images.size} 张", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Snapshot of the batch for the thumbnail row.
                val capturedImages = captureImageSnapshot(CaptureSession.images)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(Dimens.S1)) {
                    itemsIndexed(capturedImages) { idx, _ ->
                        val isSelected = idx == selectedIndex.intValue
                        Box(
                            modifier = Modifier
                                .size(76.dp)
                                .background(Material3Surface(), Shapes.chip)
                                .border(2.dp, if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, Shapes.chip)
                                .clickable { selectedIndex.intValue = idx },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The selected thumbnail is marked with a dot before its 1-based
                            // number.
                            Text(
                                text = if (isSelected) "● ${idx + 1}" else "${idx + 1}",
                                style = MaterialTheme.typography.labelSmall,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(4.dp),
                            )
                        }
                    }
                }
                // The local selection is written back to the session so the rectify page opens on
                // the photo chosen here.
                PrimaryButton("完成，去校正", onClick = {
                    CaptureSession.index = selectedIndex.intValue.coerceAtLeast(0)
                    nav.navigate("rectify")
                })
            } else {
                // With no photos there is nothing to rectify, so this only pops back.
                TextButton(onClick = { nav.popBackStack() }, modifier = Modifier.fillMaxWidth()) { Text("返回") }
            }
        }
    }
}
