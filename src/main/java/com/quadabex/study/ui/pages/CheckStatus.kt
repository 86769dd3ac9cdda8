/*
 * The three outcomes a check result can carry: pass, fail or skip.
 */
package com.quadabex.study.ui.pages

enum class CheckStatus { PASS, FAIL, SKIP }
