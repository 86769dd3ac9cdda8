package com.quadabex.study.ui.components

/** 扫描一帧的取景与耗时上报。 */
internal data class ScanReport(
    val tick: Long,
    val ok: Boolean = false,
    val quad: FloatArray? = null,
    val convMs: Long = 0,
    val scanMs: Long = 0,
    val procMs: Long = 0,
    val sensorW: Int = 0,
    val sensorH: Int = 0,
    val scanW: Int = 0,
    val scanH: Int = 0,
    val upW: Int = 0,
    val upH: Int = 0,
    val viewW: Int = 0,
    val viewH: Int = 0,
    val rot: Int = 0,
    val branch: String = "-",
    val diff: Float = 0f,
    val alpha: Float = 0f,
    val timestampNs: Long = 0L,     // 这一帧的时间戳（ns）
)
