package com.quadabex.study.ui.pages

import com.quadabex.study.util.uuid

/**
 * 拍题取图的单套编辑状态：四角、过滤模式、视图、旋转与质量诊断缓存。
 */
class ImgVariantEdit(
    /** 本套图片的目录 id，默认随机生成。 */
    val dirId: String = "q_" + uuid()
) {
    /** 透视裁剪四角，null 表示未设。 */
    var quad: FloatArray? = null
    /** 增强结果是否可用。 */
    var enhanceOk: Boolean = true
    /** 过滤模式。 */
    var filterMode: Int = 0
    /** 预览视图模式。 */
    var viewMode: Int = 0
    /** 四角是否来自自动检测。 */
    var quadAuto: Boolean = false
    /** 本套是否被改过。 */
    var dirty: Boolean = false
    /** 质量诊断结果缓存。 */
    var qualityJson: String = ""
    /** 用户旋转角度（度）。 */
    var rotation: Int = 0
    /** 是否使用增强图。 */
    var useEnhanced: Boolean = true
}
