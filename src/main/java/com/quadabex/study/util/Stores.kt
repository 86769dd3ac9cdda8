/*
 * Shared helpers: a random UUID string and the current epoch time in milliseconds.
 */
package com.quadabex.study.util

import java.util.UUID

fun uuid() = UUID.randomUUID().toString()
fun now() = System.currentTimeMillis()
