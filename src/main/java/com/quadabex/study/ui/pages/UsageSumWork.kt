/*
 * Adds up usage across all capabilities. Anything thrown while reading or summing makes the result
 * 0.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

/** 各能力用量总和；读取失败时为 0。 */
private class UsageSumWork(
    private val repo: Repo
) {
    fun run(): Int = runCatching { repo.usageByCapability().values.sum() }.getOrDefault(0)
}
