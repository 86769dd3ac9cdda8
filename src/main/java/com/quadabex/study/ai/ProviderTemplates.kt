/*
 * Holds the built-in catalogue of provider presets and answers lookups against it. Each template
 * bundles an id, display name, category, wire protocol, base URL, a list of models and a short
 * hint on where to get a key. byId and modelsOf are linear scans of the list by template id.
 * guessVision first looks for an exact model-id match in every template, in list order, and only
 * then falls back to keyword matching on the id. No state changes after the list is built.
 */
package com.quadabex.study.ai

/** 供应商预设模板（内置）。 */
object ProviderTemplates {

    /**
     * Keeps the entries short. The third positional argument is the vision flag. Anything left out
     * takes its default: json true, reasoning and free false, both prices 0.0. For example,
     * m("glm-4-flash", "glm-4-flash", false, free = true) yields vision false, json true, free
     * true and prices 0.0.
     */
    private fun m(
        id: String, name: String, vision: Boolean = false,
        json: Boolean = true, tools: Boolean = false,
        reasoning: Boolean = false, free: Boolean = false,
        pin: Double = 0.0, pout: Double = 0.0
    ) = ModelInfo(id, name, vision, json, reasoning = reasoning, free = free, priceIn = pin, priceOut = pout)

    /**
     * The order here is the search order for byId and guessVision. If two entries share a template
     * id, or two models share an id ignoring case, the earlier one wins. The categories used are
     * aggregator, vendor, overseas and local. The protocols used are openai, anthropic, gemini and
     * ollama.
     */
    val all: List<ProviderTemplate> = listOf(
        ProviderTemplate(
            id = "siliconflow", name = "硅基流动", category = "aggregator",
            protocol = "openai",
            baseUrl = "https://api.siliconflow.cn/v1",
            models = listOf(
                m("Qwen/Qwen2.5-VL-72B-Instruct", "Qwen2.5-VL-72B", true),
                m("deepseek-ai/DeepSeek-V3", "DeepSeek-V3", false),
                m("deepseek-ai/DeepSeek-R1", "DeepSeek-R1", false, tools = true, reasoning = true),
                m("THUDM/GLM-4.5", "GLM-4.5", false)
            ),
            keyHelp = "登录 platform.siliconflow.cn → API 密钥 → 新建密钥"
        ),
        // 国内主流 · 厂商直连
        ProviderTemplate(
            id = "deepseek", name = "DeepSeek", category = "vendor",
            protocol = "openai", baseUrl = "https://api.deepseek.com/v1",
            models = listOf(
                m("deepseek-chat", "deepseek-chat（可读图，推荐识别用）", true),
                m("deepseek-flash", "deepseek-flash（思考型多模态）", true, reasoning = true, tools = true),
                m("deepseek-v4-pro", "deepseek-v4-pro", false, reasoning = true, tools = true),
                m("deepseek-reasoner", "deepseek-reasoner（旧名，兼容）", false, reasoning = true, tools = true)
            ),
            keyHelp = "登录 platform.deepseek.com → API keys → 创建"
        ),
        ProviderTemplate(
            id = "zhipu", name = "智谱 GLM", category = "vendor",
            protocol = "openai", baseUrl = "https://open.bigmodel.cn/api/paas/v4",
            models = listOf(
                m("glm-4.6", "glm-4.6", false, tools = true, reasoning = true),
                m("glm-4v-plus", "glm-4v-plus", true),
                m("glm-4-flash", "glm-4-flash", false, free = true)
            ),
            keyHelp = "登录 open.bigmodel.cn → 体验中心 → API Keys"
        ),
        ProviderTemplate(
            id = "dashscope", name = "阿里云百炼 / 通义", category = "vendor",
            protocol = "openai", baseUrl = "https://dashscope.aliyuncs.com/compatible-mode/v1",
            models = listOf(
                m("qwen-max", "qwen-max", false),
                m("qwen-plus", "qwen-plus", false),
                m("qwen-vl-max", "qwen-vl-max", true)
            ),
            keyHelp = "登录 bailian.console.aliyun.com → API-KEY 管理"
        ),
        ProviderTemplate(
            id = "moonshot", name = "月之暗面 Kimi", category = "vendor",
            protocol = "openai", baseUrl = "https://api.moonshot.cn/v1",
            models = listOf(
                m("moonshot-v1-32k", "moonshot-v1-32k", false, tools = true, json = true),
                m("moonshot-v1-8k", "moonshot-v1-8k", false)
            ),
            keyHelp = "登录 platform.moonshot.cn → API Key 管理"
        ),
        ProviderTemplate(
            id = "volcengine", name = "字节火山方舟 / 豆包", category = "vendor",
            protocol = "openai", baseUrl = "https://ark.cn-beijing.volces.com/api/v3",
            models = listOf(
                m("doubao-1.5-pro-32k", "doubao-1.5-pro", false),
                m("doubao-vision-pro", "doubao-vision", true)
            ),
            keyHelp = "登录 console.volcengine.com/ark → API Key 管理"
        ),
        ProviderTemplate(
            id = "hunyuan", name = "腾讯混元", category = "vendor",
            protocol = "openai", baseUrl = "https://api.hunyuan.cloud.tencent.com/v1",
            models = listOf(
                m("hunyuan-turbos-latest", "hunyuan-turbos", false),
                m("hunyuan-vision", "hunyuan-vision", true)
            ),
            keyHelp = "登录 console.cloud.tencent.com/hunyuan → API 密钥"
        ),
        ProviderTemplate(
            id = "qianfan", name = "百度千帆 / 文心", category = "vendor",
            protocol = "openai", baseUrl = "https://qianfan.baidubce.com/v2",
            models = listOf(
                m("ernie-4.5-turbo", "ernie-4.5", false),
                m("ernie-4.5-vl-28b-a3b", "ernie-4.5-vl", true)
            ),
            keyHelp = "登录 console.bce.baidu.com/qianfan → API Key"
        ),
        ProviderTemplate(
            id = "spark", name = "讯飞星火", category = "vendor",
            protocol = "openai", baseUrl = "https://spark-api-open.xf-yun.com/v1",
            models = listOf(
                m("generalv3.5", "generalv3.5", false),
                m("4.0Ultra", "4.0Ultra", false)
            ),
            keyHelp = "登录 console.xfyun.cn → 星火大模型 → API Key"
        ),
        ProviderTemplate(
            id = "minimax", name = "MiniMax", category = "vendor",
            protocol = "openai", baseUrl = "https://api.minimax.chat/v1",
            models = listOf(
                m("abab6.5s-chat", "abab6.5s", false),
                m("MiniMax-VL-01", "MiniMax-VL-01", true)
            ),
            keyHelp = "登录 platform.minimaxi.com → 接口密钥"
        ),
        ProviderTemplate(
            id = "stepfun", name = "阶跃星辰", category = "vendor",
            protocol = "openai", baseUrl = "https://api.stepfun.com/v1",
            models = listOf(
                m("step-2-16k", "step-2", false),
                m("step-1v-8k", "step-1v", true)
            ),
            keyHelp = "登录 platform.stepfun.com → API Keys"
        ),
        // 海外
        ProviderTemplate(
            id = "openai", name = "OpenAI", category = "overseas",
            protocol = "openai", baseUrl = "https://api.openai.com/v1",
            models = listOf(m("gpt-4o-mini", "gpt-4o-mini", true), m("gpt-4o", "gpt-4o", true)),
            keyHelp = "登录 platform.openai.com → API keys"
        ),
        ProviderTemplate(
            id = "anthropic", name = "Anthropic Claude", category = "overseas",
            protocol = "anthropic", baseUrl = "https://api.anthropic.com",
            models = listOf(m("claude-3-5-sonnet-latest", "claude-sonnet", true, tools = true)),
            keyHelp = "登录 console.anthropic.com → API Keys"
        ),
        ProviderTemplate(
            id = "gemini", name = "Google Gemini", category = "overseas",
            protocol = "gemini", baseUrl = "https://generativelanguage.googleapis.com",
            models = listOf(
                m("gemini-2.5-flash", "gemini-2.5-flash", true),
                m("gemini-2.5-pro", "gemini-2.5-pro", true, tools = true)
            ),
            keyHelp = "登录 aistudio.google.com → Get API key"
        ),
        ProviderTemplate(
            id = "openrouter", name = "OpenRouter", category = "aggregator",
            protocol = "openai", baseUrl = "https://openrouter.ai/api/v1",
            models = listOf(
                m("openai/gpt-4o-mini", "gpt-4o-mini", true),
                m("anthropic/claude-3.5-sonnet", "claude-3.5-sonnet", true)
            ),
            keyHelp = "登录 openrouter.ai → Keys"
        ),
        ProviderTemplate(
            id = "ollama", name = "本地 Ollama", category = "local",
            protocol = "ollama", baseUrl = "http://127.0.0.1:11434/v1",
            models = listOf(m("qwen2.5vl", "qwen2.5vl", true), m("llama3.2", "llama3.2", false, free = true)),
            keyHelp = "本机安装 Ollama 后执行 ollama pull qwen2.5vl"
        ),
        ProviderTemplate(
            id = "tokenrhythm", name = "基元律动", category = "aggregator",
            protocol = "openai", baseUrl = "https://tokenrhythm.studio/v1",
            models = listOf(m("deepseek-v4-flash", "DeepSeek-V4-Flash", false, tools = true)),
            keyHelp = "登录 tokenrhythm.studio → API 令牌 → 新建令牌"
        ),
        // 自定义（地址与 Key 手动填）
        ProviderTemplate(
            id = "custom", name = "自定义", category = "vendor",
            protocol = "openai", baseUrl = "",
            models = listOf(m("", "手动填写模型 ID", false)),
            keyHelp = "填写你自己的 OpenAI 兼容服务地址与 Key"
        )
    )

    /**
     * The id match is case-sensitive and exact. An unknown id gives null, which modelsOf turns
     * into an empty list.
     */
    fun byId(id: String): ProviderTemplate? = all.find { it.id == id }

    /** 某模板 + 协议下可选模型。 */
    fun modelsOf(templateId: String, protocol: String): List<ModelInfo> =
        byId(templateId)?.models ?: emptyList()

    /** 判断模型 id 是否识图（按已知清单+关键词）。 */
    fun guessVision(modelId: String): Boolean {
        // Walks every model of every template lazily and stops at the first id equal to modelId
        // ignoring case. For example, "GPT-4O" finds OpenAI's "gpt-4o" entry.
        val known = all.asSequence().flatMap { it.models.asSequence() }.firstOrNull {
            it.id.equals(modelId, ignoreCase = true)
        }
        // A listed model's own flag always wins over the keywords. "deepseek-chat" is true even
        // though it contains no keyword. "deepseek-v4-pro" is false.
        if (known != null) return known.vision
        // The keywords below are all lowercase, so lowering the id makes the fallback
        // case-insensitive.
        val lower = modelId.lowercase()
        // Each keyword may match anywhere in the id, and one hit is enough. For example, an
        // unlisted "llava-vision-7b" gives true through "vision", and "mistral-large" gives false.
        return listOf("vl", "vision", "4o", "gpt-4", "gemini", "claude", "qwen-vl")
            .any { lower.contains(it) }
    }
}
