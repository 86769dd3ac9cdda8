/*
 * Turns the Dimens radii into shared rounded shapes, so changing a radius in Dimens changes the
 * matching shape here.
 */
package com.quadabex.study.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

/** 圆角形状刻度。 */
object Shapes {
    val card = RoundedCornerShape(Dimens.radiusCard)
    val button = RoundedCornerShape(Dimens.radiusButton)
    val input = RoundedCornerShape(Dimens.radiusInput)
    val chip = RoundedCornerShape(Dimens.radiusChip)
}
