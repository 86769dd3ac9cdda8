/*
 * Builds the About screen's privacy policy as one ColumnScope composable. It shows a
 * version-stamped Hint, then eight numbered PolicyBlock sections, each with a title and a list of
 * paragraphs, and ends with a closing Hint. All wording is fixed Chinese text; only versionText
 * comes from the caller.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quadabex.study.ui.components.Hint

// Privacy policy body shown inside the About screen card.
@Composable
internal fun ColumnScope.P27AboutCardContent(
    versionText: String
) {
    // versionText is interpolated twice, so the scope and the last-updated mention always name the
    // same version. For example, passing "v1.2" puts v1.2 in both places.
    Hint("本政策适用于「无悔」Android 客户端 ${versionText}，随应用版本更新；最近更新随 ${versionText} 发布。")
    // Section numbers are hand-written strings passed in call order. Inserting or removing a block
    // means renumbering every later call.
    PolicyBlock("1", "我们收集什么", listOf("我们「不采集」：姓名、学校、班级、手机号、邮箱、位置、通讯录、相册全量内容、设备唯一标识（IMEI / Android ID / 广告 ID）、生物特征。", "本应用没有账号体系，不需要注册登录；不接入统计、广告、推送或崩溃上报 SDK。", "仅在本机保存你使用时产生的数据：题目与图片、笔记与答案、复习记录与统计、对话原文、可追溯的记忆卡和偏好证据、设置项，以及已脱敏的本机运行日志。"))
    PolicyBlock("2", "数据存在哪里", listOf("全部存在本机的应用私有目录（数据库、图片目录、偏好设置）；不会写入公共相册或公共下载目录。", "记忆库独立加密；学习伙伴消息在主库中加密保存。题目、普通答疑记录与学习统计仍在本地普通数据库中。文本向量由安装包内的 ONNX 模型在本地计算。", "卸载应用，或在系统设置里清除应用数据，等于彻底删除全部本地数据且不可恢复——请在卸载或换机前先做备份。", "导出的备份包 / 错题卷由你自己选择保存位置并决定发给谁，是否离开本机完全由你决定。"))
    // The batch size of 10 and the 1～100 range are literal text here, not read from settings, so
    // this wording does not follow any change to those values.
    PolicyBlock("3", "什么时候联网", listOf("未配置 AI 供应商时不发起 AI 请求。配置后，识别、解题、分析、出题、判分及对话会直连所选供应商；录题后的知识路径映射也会在前台自动处理。", "记忆默认开启，每累计 10 条用户消息在前台批量提取；可在「记忆与画像」关闭或调整为 1～100 条。批次会发送所涉及的历史消息及必要的已有记忆证据；闲逛联想默认关闭，开启后可在前台空闲时请求 AI。敏感内容按召回策略限制，自动识别可能有遗漏。", "学习伙伴会发送本轮输入、人格设定、该人格的最近对话和符合召回策略的对话记忆，不默认发送学习统计。用户询问题目时可在本地检索，题干细节和学习记忆需本轮逐题确认；AI 中途检索到新题时再次询问，拒绝或取消后不发送这些题文。", "请求从本机直连你自己配置的 AI 供应商，App 没有自有服务器、不经手中转；不后台定时上报、不做行为埋点。", "复习提醒由系统本地闹钟触发，不联网；不依赖任何推送服务。"))
    PolicyBlock("4", "API Key 怎么存", listOf("API Key 使用 Android Keystore 支持的 EncryptedSharedPreferences 加密后仅存本机（AES256-GCM 主密钥加密内容、AES256-SIV 加密键名）。", "界面默认掩码，只显示后 4 位；不写日志（日志会对 Bearer / sk- / x-api-key 等做脱敏）、不进备份包、不进反馈包、不上传给我们。", "Key 仅用于向你配置的目标供应商鉴权，包含前述自动前台任务；按量计费由你与该供应商结算。"))
    PolicyBlock("5", "备份包与反馈包", listOf("普通错题备份包（zip）包含数据库、图片、设置与清单文件，不含 API Key、人格卡、学习伙伴对话和独立记忆库；换机后需重新填写 Key。", "「记忆与画像」另提供密码加密的记忆导出，包含记忆原文与证据等内容。只有你手动选择导出才生成，请自行保管导出文件与密码。", "反馈包只包含你填写的描述与选项；勾选「附加诊断信息」时额外附上脱敏日志、设备型号与系统版本、数据计数，不含题干正文、图片、API Key 与学习伙伴对话。", "两者都只在本机生成，由你手动分享；App 不会自动上传。"))
    PolicyBlock("6", "未成年人保护", listOf("无社交、无排行榜、无广告、无内购与付费诱导；不采集生物特征；家长可以代为使用（不区分账号）。", "记忆功能根据用户消息积累有出处、可纠正的交流偏好与临时状态，逐步调整回应方式；推断不是已确认事实，不进行模型权重训练，不做心理诊断或心理状态评分。你可以查看证据与版本、拒绝推断、纠正或清空。", "学习伙伴以日常陪伴为主，在用户询问时结合已授权的题目资料。不提供心理咨询或医疗建议；遇到严重情绪风险时建议联系家长、老师或专业机构，不做诊断与治疗建议。"))
    PolicyBlock("7", "你的权利", listOf("随时导出：生成错题备份、错题卷或独立密码加密的记忆备份。", "随时管理：关闭记忆、删除或纠正记忆、清空学习伙伴记录、在回收站彻底删除错题；已分享给第三方的内容仍受对方的数据保留规则约束。卸载或清除应用数据会删除全部本地数据。", "因为没有账号，所以不存在「注销账号」环节，也没有服务器侧副本需要申请删除。"))
    // The count of 17 provider templates is also a literal and is not derived from any list.
    PolicyBlock("8", "第三方与变更", listOf("第三方仅限你自己配置的 AI 供应商（内置 17 类模板：聚合平台、大厂、海外服务、本地 Ollama、自定义），由你选择并直连，适用该供应商的隐私政策与服务条款。", "本应用不引入广告、统计、社交或推送 SDK；系统组件（文件分享、通知）只为本机功能服务。", "本政策更新会随应用版本发布并在本页展示；涉及个人信息处理的重大变更会在更新说明里单独提示。"))
    Hint("如果你不同意本政策，请不要配置 AI 供应商——不配置时本应用的全部离线功能都可正常使用。")
}
