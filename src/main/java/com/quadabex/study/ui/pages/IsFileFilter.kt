/*
 * Function object that keeps regular files only and rejects directories and missing paths.
 */
package com.quadabex.study.ui.pages

import java.io.File

private object IsFileFilter : (File) -> Boolean {
    override fun invoke(file: File) = file.isFile
}
