/*
 * Holds a content batch's label, activity and error flags, and model.
 */
package com.quadabex.study.learning

data class ContentBatchStatus(
    val label: String = "",
    val active: Boolean = false,
    val error: Boolean = false,
    val model: String = "",
)
