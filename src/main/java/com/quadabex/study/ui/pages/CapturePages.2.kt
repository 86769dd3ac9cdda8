package com.quadabex.study.ui.pages

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

private fun toast(context: Context, s: String) {
    Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
}

private fun openAlbum(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>) {
    // The picker offers images only and returns its result as a list of Uris.
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

// Shows the camera directly when permission is already granted, otherwise asks for it first.
private fun openCamera(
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

@Composable
private fun Material3Surface(): Color = MaterialTheme.colorScheme.surfaceVariant

@Composable
private fun CaptureImageOrderDialog(
    images: List<String>,
    onDismiss: () -> Unit,
    onApply: (List<String>) -> Unit
) {
    // Reorder via up/down buttons inside each row.
    var ordered by remember(images) { mutableStateOf(images.toList()) }
    // Edits stay in ordered until confirm; dismissing discards them, and a new images list resets
    // the order.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onApply(ordered)
            }) { Text(ct("确定")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(ct("取消")) } },
        title = { Text(ct("什么是图像排序？")) },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp)
            ) {
                // Clicks read this snapshot and assign a fresh list to ordered, so the state
                // changes by replacement and recomposes.
                val arr = ordered
                // Keys are row positions, not paths, so duplicate paths in the list never produce
                // clashing keys.
                items(arr.size, key = { it }) { i ->
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(text = arr[i], style = MaterialTheme.typography.bodyMedium)
                        androidx.compose.foundation.layout.Row {
                            TextButton(onClick = {
                                val j = (i - 1).coerceAtLeast(0)
                                if (j != i) {
                                    // Swap in a copy, e.g. [a, b, c] with "up" on i=1 gives [b, a,
                                    // c].
                                    val m = arr.toMutableList()
                                    val tmp = m[i]; m[i] = m[j]; m[j] = tmp
                                    ordered = m
                                }
                            }) { Text("上移") }
                            TextButton(onClick = {
                                val j = (i + 1).coerceAtMost(arr.size - 1)
                                if (j != i) {
                                    val m = arr.toMutableList()
                                    val tmp = m[i]; m[i] = m[j]; m[j] = tmp
                                    ordered = m
                                }
                            }) { Text("下移") }
                            // Deleting every row leaves an empty list, which confirm still passes
                            // to onApply.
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
