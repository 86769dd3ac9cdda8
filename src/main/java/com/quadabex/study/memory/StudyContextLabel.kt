/*
 * Renders a study card as a label with its sources and its salience to two decimals, then up to
 * 500 UTF-8 bytes of body. The root locale keeps the decimal mark from changing with device
 * settings.
 */
package com.quadabex.study.memory

import java.util.Locale

private object StudyContextLabel : Function1<MemoryCard, CharSequence> {
    override fun invoke(x: MemoryCard): CharSequence = "学习记忆资料[${x.sources.joinToString()}，复习显著性${"%.2f".format(Locale.ROOT, x.salience)}]：" +
        x.body.takeUtf8(500)
}
