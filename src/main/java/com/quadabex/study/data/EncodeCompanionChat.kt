/*
 * Returns its input string unchanged, so no encoding transformation is applied.
 */
package com.quadabex.study.data

object EncodeCompanionChat : (String) -> String {
    override fun invoke(it: String) = it
}
