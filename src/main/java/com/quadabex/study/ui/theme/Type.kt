/*
 * Builds the app's Material 3 Typography by copying the library defaults. It replaces font sizes
 * with TextSizes values and gives the three title styles bold, semibold and medium weights. Ty
 * reads whatever typography the current MaterialTheme provides.
 */
package com.quadabex.study.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.font.FontWeight

/** 字体排版：各档字号取自 [TextSizes]。 */
fun quadabexTypography(): Typography {
    val base = Typography()
    // Each style is copied from Typography(), so line height, spacing and family stay at the
    // defaults; only size changes, plus weight for titles.
    return base.copy(
        titleLarge = base.titleLarge.copy(fontSize = TextSizes.pageTitle, fontWeight = FontWeight.Bold),
        titleMedium = base.titleMedium.copy(fontSize = TextSizes.section, fontWeight = FontWeight.SemiBold),
        titleSmall = base.titleSmall.copy(fontSize = TextSizes.body, fontWeight = FontWeight.Medium),
        bodyLarge = base.bodyLarge.copy(fontSize = TextSizes.body),
        bodyMedium = base.bodyMedium.copy(fontSize = TextSizes.aux),
        bodySmall = base.bodySmall.copy(fontSize = TextSizes.note),
        labelLarge = base.labelLarge.copy(fontSize = TextSizes.aux),
        labelMedium = base.labelMedium.copy(fontSize = TextSizes.note),
        labelSmall = base.labelSmall.copy(fontSize = TextSizes.note),
    )
}

/** 当前主题的排版，即 MaterialTheme.typography。 */
val Ty: Typography
    /**
     * ReadOnlyComposable allows the read without creating a restart group, since it only reads the
     * theme.
     */
    @Composable @ReadOnlyComposable get() = MaterialTheme.typography
