/*
 * Accepts only existing regular files; directories and missing paths are rejected.
 */
package com.quadabex.study.data

import java.io.File

object IsFileFilter : (File) -> Boolean {
    override fun invoke(it: File) = it.isFile
}
