/*
 * Supplies the items of an overflow menu as a composable ColumnScope extension. Each click first
 * closes the menu through the shared menuOpen flag. It then either raises a dialog flag or
 * navigates to the bindings route.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

internal class DropdownMenuContent(
    private val menuOpen: MutableState<Boolean>,
    private val showInfo: MutableState<Boolean>,
    private val confirmNew: MutableState<Boolean>,
    private val nav: NavHostController,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
                text = infoMenuLabel,
                onClick = remember {
                    {
                        menuOpen.value = false
                        showInfo.value = true
                    }
                },
            )
        DropdownMenuItem(
                text = newChatMenuLabel,
                onClick = remember {
                    {
                        menuOpen.value = false
                        // This only raises the confirmation request; starting a new chat is left
                        // to whatever reads confirmNew.
                        confirmNew.value = true
                    }
                },
            )
        DropdownMenuItem(
                text = bindingsMenuLabel,
                onClick = {
                    menuOpen.value = false
                    nav.navigate("bindings")
                },
            )
    }
}
