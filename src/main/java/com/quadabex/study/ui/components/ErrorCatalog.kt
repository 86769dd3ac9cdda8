/*
 * Keeps one fixed table of error entries and answers lookups against it. Each entry holds a code,
 * title, reason, fix text, suggested action and, for some, a retryable flag. ALL is the single
 * registry. byCode indexes it, and of, short and actionOf all resolve through that index, while
 * search scans ALL directly. Lookups never return null: a blank code yields the fallback entry,
 * and an unregistered code yields the fallback with that code echoed back. isCode only checks the
 * E-plus-four-digits shape, not whether the code is registered.
 */
package com.quadabex.study.ui.components

/**
 * 可寻址错误码表：每条失败面附带一个稳定的错误码（`E1xxx`），
 * 用户可按码查到症状、成因与自救方式。
 *
 * 本对象是不带 Android 依赖的纯数据，查询表（[ALL]）与按码查找（[of]）共用同一份登记。
 */
object ErrorCatalog {

    /** 未归类兜底码。 */
    const val UNKNOWN_CODE: String = "E1000"

    // ------------------------------------------------------------------
    // 登记表：文案走内联字面量而非 R.string，纯 JVM 环境下也能读全表。
    // ------------------------------------------------------------------

    /** All registered codes, in registration order. */
    val ALL: List<ErrorInfo> = listOf(
        // ---- AI 与服务商链路 ---------------------------------------------
        ErrorInfo(
            code = "E1001",
            title = "还没接入 AI",
            reason = "没有添加可用的 AI 供应商，或尚未填好 API Key 与模型。识别、解题、答疑、出题都依赖它。",
            fix = "设置 → AI 供应商 → 添加一个，填好 Base URL 与 Key；再到「能力绑定」给「图片识别 / 解题答案」各选一个模型。不配 AI 也可以录题、复习、做题（手动输入即可）。",
            action = ErrorAction.OPEN_PROVIDERS,
        ),
        ErrorInfo(
            code = "E1002",
            title = "这个 Key 失效了",
            reason = "Key 在供应商后台被重置或删除；复制时多了空格/少了字符；或该 Key 所属账户已欠费。",
            fix = "到供应商后台重新生成 Key，完整复制（注意去掉首尾空格）后重新填写，保存前先点「测试」。",
            action = ErrorAction.OPEN_PROVIDERS,
        ),
        ErrorInfo(
            code = "E1003",
            title = "AI 账户额度不足",
            reason = "供应商账户余额为 0 或已用完；部分平台额度耗尽时会直接返回 402/403。",
            fix = "到供应商后台充值；或临时切到另一家供应商（设置 → AI 供应商）。",
            action = ErrorAction.OPEN_PROVIDERS,
        ),
        ErrorInfo(
            code = "E1004",
            title = "当前模型不支持这个能力",
            reason = "「图片识别」能力槽绑到了不支持图片的纯文本模型（很多平台把视觉模型单独命名，如带 vl / vision / 4o 后缀）。",
            fix = "设置 → 能力绑定 → 把「图片识别」换成一个多模态模型；解题/答疑可继续用文本模型。",
            action = ErrorAction.OPEN_BINDINGS,
        ),
        ErrorInfo(
            code = "E1005",
            title = "请求超时",
            reason = "网络慢、模型排队、或题目太长/图片太大导致生成时间超过 60 秒。",
            fix = "稍等再点一次「重试」；连续超时可以换一个更快的模型，或把长题拆成两段录入。",
            action = ErrorAction.RETRY,
        ),
        ErrorInfo(
            code = "E1006",
            title = "请求被限流了",
            reason = "同一个 Key 短时间内请求过多（多数平台按每分钟/每天计数），或该 Key 被多人共用。",
            fix = "等 10~60 秒再试；频繁触发就换备用供应商，或降低识别频率。",
            action = ErrorAction.RETRY,
        ),
        ErrorInfo(
            code = "E1007",
            title = "这张图没认出内容",
            reason = "①模型输出被额度截断，JSON 不完整（最常见）②图片糊、倾斜、没框到题目 ③模型把内容写进了「思考通道」而不是正文。",
            fix = "App 按模型能力申请输出空间，不再固定截短。检查是否选中完整题图；达到模型容量时可按题拆分或换容量更大的视觉模型。格式不符可重试失败页。",
            action = ErrorAction.RETRY,
        ),
        ErrorInfo(
            code = "E1008",
            title = "AI 回答的格式不对",
            reason = "模型没有按要求返回 JSON（常见于推理型模型把答案写在思考过程里），或输出被截断在半个 JSON 上。",
            fix = "查看本次具体原因；格式不符可重试失败项。若已达到模型输出或上下文边界，请拆分材料或换容量更大的模型；不需要更换健康供应商的 Key。",
            action = ErrorAction.RETRY,
        ),
        // ---- 存储与本地文件 ----------------------------------------------
        ErrorInfo(
            code = "E1009",
            title = "图片打不开了",
            reason = "图片文件被系统清理、被其它 App 删除，或存储卡拔出/损坏。",
            fix = "重新拍一张；如果这道题的图都丢了，删掉这道题重新录入即可（题干文字还在的话也可以继续用）。",
            action = ErrorAction.NONE,
        ),
        ErrorInfo(
            code = "E1010",
            title = "存储空间不足",
            reason = "手机可用空间过低（SSOT 阈值 200MB），图片与导出文件写入失败。",
            fix = "清理一些照片/视频后重试；设置 → 数据与备份 可以看到本项目占用多少空间。",
            action = ErrorAction.OPEN_STORAGE,
            retryable = false,
        ),
        // ---- 离线与网络 --------------------------------------------------
        ErrorInfo(
            code = "E1011",
            title = "当前没有网络",
            reason = "手机无网络、开了飞行模式，或所连 Wi-Fi 需要登录认证。",
            fix = "连上网络后再试。识别失败时也可以直接用键盘手动输入题目，不联网也能复盘与复习。",
            action = ErrorAction.RETRY,
        ),
        ErrorInfo(
            code = "E1012",
            title = "服务商暂时不可用",
            reason = "对方服务器 5xx 或正在维护（不是你的 Key 的问题）。",
            fix = "稍后重试；急着用就临时切到另一个供应商。",
            action = ErrorAction.RETRY,
        ),
        ErrorInfo(
            code = "E1013",
            title = "内容被服务商拒绝了",
            reason = "输入内容触发了对方的内容审核（多见于图片里有二维码、广告、或非题目内容）。",
            fix = "换一张只含题目的图片；或换一家审核更宽松的供应商；也可以自己手动写答案。",
            action = ErrorAction.NONE,
            retryable = false,
        ),
        // ---- 导出、备份、权限 --------------------------------------------
        ErrorInfo(
            code = "E1014",
            title = "写入文件失败",
            reason = "导出/备份时磁盘满、目标文件正被其它 App 打开，或系统授权（SAF）已失效。",
            fix = "换一个目录重试；先关掉正在打开该文件的 App；备份导出建议选「下载」目录。",
            action = ErrorAction.OPEN_STORAGE,
        ),
        // ---- 对话安全 ----------------------------------------------------
        ErrorInfo(
            code = "E1015",
            title = "先照顾好自己",
            reason = "对话里出现了较强的情绪风险信号，安全兜底已触发。这不是故障，是保护。",
            fix = "需要的话现在就找一个你信任的大人聊聊；这个提示不影响你继续使用录题、复习、练习。",
            action = ErrorAction.NONE,
        ),
        // ---- 数据量 ------------------------------------------------------
        ErrorInfo(
            code = "E1016",
            title = "样本还不够",
            reason = "错题少于 3 道，或生成的报告已被清空，AI 归纳出来的规律没有意义。",
            fix = "先录几道错题（≥3 道）再做分析；分析范围是全部错题（最多取最近 120 道）。",
            action = ErrorAction.NONE,
        ),
    )

    /**
     * 兜底条目 —— [of] 对未知 code 回显原始 code，只有 code 为空才原样返回它。
     */
    val UNKNOWN: ErrorInfo = ErrorInfo(
        code = UNKNOWN_CODE,
        title = "刚才没成功",
        reason = "未归类的失败（可能是少见的网络异常或服务商返回了我们没见过的状态）。",
        fix = "重试一次；仍失败就把这一句报错连错误码记下来，在「设置 → 错误码查询」按码查，或到「问题反馈」导出诊断包发给我们。",
        action = ErrorAction.RETRY,
    )

    /**
     * Object properties initialize top to bottom, so ALL must stay declared above this line; if it
     * were moved below, this would read an uninitialized list during object creation. associateBy
     * keeps the last entry when two share a code, so a duplicated code would hide the earlier one
     * from of while search still lists both. Keys are the codes exactly as registered, all
     * uppercase, which matches the normalization in of.
     */
    private val byCode: Map<String, ErrorInfo> = ALL.associateBy(ErrorInfo::code)

    /** 按码查条目；未知码回显原始 code（见 [UNKNOWN] 注释），空 code → [UNKNOWN]。 */
    fun of(code: String?): ErrorInfo {
        // Null, empty and whitespace-only inputs all collapse to an empty key here; otherwise the
        // code is trimmed and uppercased, so " e1002 " becomes "E1002" and matches the registered
        // entry.
        val key = code?.trim()?.uppercase().orEmpty()
        if (key.isEmpty()) return UNKNOWN
        // A non-blank unregistered key is not validated against the E#### shape. "x9" comes back
        // as the fallback entry with code "X9", keeping the fallback's title, reason, fix and
        // RETRY action while showing the caller's own code.
        return byCode[key] ?: UNKNOWN.copy(code = key)
    }

    /** 失败面渲染用的短串：`E1002 · 这个 Key 失效了`。 */
    fun short(code: String?): String {
        // Going through of gives short the same normalization and fallback, so it always produces
        // a string and never throws.
        val info = of(code)
        // For example, null renders as "E1000 · 刚才没成功", and "e1999" renders as "E1999 · 刚才没成功"
        // because the unknown code is echoed with the fallback title.
        return "${info.code} · ${info.title}"
    }

    /** 失败面按码渲染内联按钮用。 */
    fun actionOf(code: String?): ErrorAction = of(code).action

    /** 形如 E#### 的结构校验。 */
    fun isCode(value: String?): Boolean =
        value != null && Regex("^E\\d{4}$").matches(value.trim().uppercase())

    /**
     * 查询：按 code/标题/原因/修复文案做包含匹配（code 按大写比较，其余大小写不敏感）。
     * 空查询返回全表。结果保持登记顺序。
     */
    fun search(query: String): List<ErrorInfo> {
        // Only surrounding whitespace is dropped; inner spaces stay part of the substring being
        // searched for.
        val q = query.trim()
        // An empty query returns the ALL list itself rather than a filtered copy.
        if (q.isEmpty()) return ALL
        // Codes are compared against an uppercased needle because every registered code is
        // uppercase. The query "e10" therefore matches E1001 through E1016 by code alone.
        val needle = q.uppercase()
        // filter keeps registration order and returns an empty list when nothing matches. Title,
        // reason and fix are compared case-insensitively against the trimmed query, so a word like
        // "key" also finds entries whose text says "Key".
        return ALL.filter { info ->
            info.code.contains(needle) ||
                info.title.contains(q, ignoreCase = true) ||
                info.reason.contains(q, ignoreCase = true) ||
                info.fix.contains(q, ignoreCase = true)
        }
    }
}
