/*
 * Renders the chat top bar's overflow menu: a "more" icon button opens a dropdown, and the
 * dropdown's open state lives in menuOpen so the caller owns it. Each of the three items first
 * closes the menu, then changes one piece of caller-held state: it raises the confirmNew flag,
 * increments the reload counter, or raises the showInfo flag. No item does the work itself; it
 * only signals through these state objects.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Holds the caller's state objects, and is invoked as a composable inside the top bar's action
 * row.
 */
internal class ChatTopBarActions(
    private val menuOpen: MutableState<Boolean>,
    private val showInfo: MutableState<Boolean>,
    private val confirmNew: MutableState<Boolean>,
    private val nav: NavHostController,
    private val reload: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The Box gives the DropdownMenu a parent, so the menu is placed relative to the icon
        // button.
        Box {
            IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Outlined.MoreVert, "更多") }
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                // Starting a new session only sets confirmNew, so nothing is discarded until that
                // flag is acted on.
                DropdownMenuItem(
                    text = { Text("新建会话") },
                    leadingIcon = { Icon(Icons.Outlined.Close, null) },
                    onClick = {
                        menuOpen.value = false
                        confirmNew.value = true
                    },
                )
                // Only the counter's change matters as a signal; for example, 3 becomes 4, and
                // each tap bumps it again.
                DropdownMenuItem(
                    text = { Text("刷新会话") },
                    leadingIcon = { Icon(Icons.Outlined.Refresh, null) },
                    onClick = {
                        menuOpen.value = false
                        reload.intValue += 1
                    },
                )
                DropdownMenuItem(
                    text = { Text("会话信息") },
                    leadingIcon = { Icon(Icons.Outlined.Info, null) },
                    onClick = {
                        menuOpen.value = false
                        showInfo.value = true
                    },
                )
            }
        }
    }
}
