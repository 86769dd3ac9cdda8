/*
 * Shared helpers: dayOffset moves a time to local midnight and shifts it by whole days, and digest
 * returns lowercase hex SHA-256.
 */
package com.quadabex.study.analysis

import java.security.MessageDigest
import java.util.Calendar

internal fun dayOffset(now: Long, offset: Int) = Calendar.getInstance().run {
    timeInMillis = now
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    // An offset of 0 gives today's midnight, and a negative offset gives earlier days.
    add(Calendar.DATE, offset); timeInMillis
}

internal fun digest(value: String) = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
