package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// Selects the bundled BGE model licence text for display.
internal class ModelLicenseClick(
    private val modelLicense: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Stores a file name rather than the licence body.
        modelLicense.value = "BGE-MIT.txt"
    }

}
