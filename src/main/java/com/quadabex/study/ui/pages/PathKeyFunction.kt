/*
 * Item-key function that ignores the index and uses the path string itself as the key.
 */
package com.quadabex.study.ui.pages

private object PathKeyFunction : (Int, String) -> Any {
    override fun invoke(index: Int, path: String): Any = path
}
