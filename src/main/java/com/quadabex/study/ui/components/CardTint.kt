/*
 * Groups top and bottom colours with an ink colour as one comparable value.
 */
package com.quadabex.study.ui.components

import androidx.compose.ui.graphics.Color

internal data class CardTint(val top: Color, val bottom: Color, val ink: Color)
