/*
 * Holds a reusable composable lambda that draws the stop icon, with a description for stopping a
 * task.
 */
package com.quadabex.study.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private val stopTaskIcon: @Composable () -> Unit = { Icon(Icons.Default.Stop, "停止任务") }
