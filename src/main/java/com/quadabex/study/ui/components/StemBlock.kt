/*
 * Models parsed stem and option text as a closed set of segment types, so a when over a StemBlock
 * can cover every case without an else branch.
 */
package com.quadabex.study.ui.components

/** 题干/选项文本解析后的段落，可与 LaTeX 片段交错。 */
internal sealed interface StemBlock {
    data class Plain(val text: String) : StemBlock
    /**
     * Inline LaTeX formula, as opposed to the block-level MathBlock below.
     */
    data class Math(val latex: String) : StemBlock
    /** 块级公式。 */
    data class MathBlock(val latex: String) : StemBlock

    /** 代码块。 */
    data class Code(val code: String) : StemBlock

    /** 行内代码。 */
    data class InlineCode(val code: String) : StemBlock

    /** 题图，按序号引用。 */
    data class Figure(val index: Int) : StemBlock

    /** 原样保留的文本。 */
    data class Raw(val text: String) : StemBlock
}
