package com.quadabex.study.ui.components

/** 把 LaTeX 片段化成纯文本：去掉 $ 包裹，\frac{a}{b} → (a)/(b)，\sqrt{x} → √(x)，符号命令换成字符，数字上标换成上标字符。 */
object MathText {
    private val SUP = "0123456789+-=()n".toList().zip("⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁼⁽⁾ⁿ".toList()).toMap()
    private val FRAC = Regex("""\\[dt]?frac\s*\{([^{}]*)\}\s*\{([^{}]*)\}""")
    private val SQRT = Regex("""\\sqrt\s*\{([^{}]*)\}""")
    private val SCRIPT = Regex("""\^(?:\{([^{}]*)\}|([0-9n]))""")
    private val COMMAND = Regex("""\\([A-Za-z]+)""")

    fun normalize(source: String): String {
        var s = source.replace("$$", "").replace("$", "").replace("\\(", "").replace("\\)", "").replace("\\[", "").replace("\\]", "")
        // 由内向外：分式与根号可能嵌套，重复到不再变化为止。
        while (true) {
            val next = FRAC.replace(SQRT.replace(s) { "√(${it.groupValues[1]})" }) { "(${it.groupValues[1]})/(${it.groupValues[2]})" }
            if (next == s) break
            s = next
        }
        s = SCRIPT.replace(s) { m ->
            val body = m.groupValues[1].ifEmpty { m.groupValues[2] }
            if (body.all { it in SUP }) body.map { SUP.getValue(it) }.joinToString("") else m.value
        }
        return COMMAND.replace(s) { latexSymbol(it.groupValues[1]) ?: it.value }
    }
}
