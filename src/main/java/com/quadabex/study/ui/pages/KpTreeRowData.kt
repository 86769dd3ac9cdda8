package com.quadabex.study.ui.pages

import com.quadabex.study.data.Kp

/** 知识点树的一行：知识点、错题数、掌握度与子节点。 */
internal data class KpTreeRowData(
    /** 树形节点引用。 */
    val kp: Kp,
    /** 错题数量。 */
    val wrong: Int,
    /** 掌握度。 */
    val mastery: Int,
    /** 子节点。 */
    val children: List<KpTreeRowData>
)
