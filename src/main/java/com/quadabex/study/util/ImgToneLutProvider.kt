/*
 * Builds 32 tone curves for background levels bgR = 12, 20, …, 260. Each curve divides a gray
 * value by bgR, stretches the result and applies a 1.5 power.
 */
package com.quadabex.study.util

/** 图片增强用色调 LUT 生成器：32 档背景亮度 × 256 级灰度。 */
internal object ImgToneLutProvider : () -> Array<FloatArray> {
    override fun invoke(): Array<FloatArray> = Array(32) { i ->
        val bgR: Float = 8 + i * 8f + 4f
        FloatArray(256) { src ->
            val v: Float = ((src / bgR).coerceIn(0f, 1f) - 0.08f) / 0.88f
            val c: Float = v.coerceIn(0f, 1f)
            (255.0 * Math.pow(c.toDouble(), 1.5)).toFloat()
        }
    }
}
