/*
 * Lists four cascade levels: stage, subject, knowledge point and collapsed.
 */
package com.quadabex.study.ui.pages

enum class CascadeLevel {
    STAGE,
    SUBJECT,
    KNOWLEDGE_POINT,
    COLLAPSED,
}
