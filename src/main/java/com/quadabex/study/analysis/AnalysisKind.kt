/*
 * Enumerates four categories, one of them a fallback for unclassified items.
 */
package com.quadabex.study.analysis

enum class AnalysisKind { KNOWLEDGE, CAUSE, REPEATED, UNCLASSIFIED }
