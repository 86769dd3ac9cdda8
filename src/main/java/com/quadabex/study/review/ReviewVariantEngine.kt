/*
 * Generates an AI variant of a review question and returns it only after it passes local and model
 * checks; otherwise it returns a reason to fall back to the original, along with the rejection and
 * retry counts. The prompt context comes from the question itself or from its semantic cluster. A
 * loop then generates a variant, checks knowledge coverage and optional embedding similarity, and
 * runs an optional logic audit, all within one VariantBudget. Each candidate is stored as a
 * request artifact so that an interrupted run can resume it.
 */
package com.quadabex.study.review

import com.quadabex.study.ai.AiClient
import com.quadabex.study.ai.AiRequestContext
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.ai.GenQuestion
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.semantic.LocalEmbedder
import com.quadabex.study.semantic.VectorMath
import org.json.JSONArray
import org.json.JSONObject

class ReviewVariantEngine(
    private val repo: Repo,
    private val brain: Brain,
    private val embedder: LocalEmbedder
) {
    fun generate(original: Question): VariantOutcome {
        // The configured limit is clamped to 1..10, so 0 becomes 1 and 25 becomes 10, and the
        // default is 3.
        val budget = VariantBudget(repo.settings.getInt("reviewAuditLimit", 3).coerceIn(1, 10))
        if (!brain.hasAi(Capability.GENERATE)) return VariantOutcome(null, "未配置出题模型，使用原题", budget.rejected, budget.retries)
        val cluster = repo.clusters.ofQuestion(original.id)
            ?: return VariantOutcome(null, "本地语义索引尚未完成，使用原题", budget.rejected, budget.retries)
        val allMembers = repo.clusters.memberIds(cluster.id).mapNotNull { repo.question(it) }.filter { it.deletedAt == null }
        val hasKnowledge = repo.reviewFocus.hasKnowledge(original.id)
        // A question with its own review knowledge serves as its own reference; otherwise the
        // cluster medoid is used, or the original if the medoid is deleted or missing.
        val reference = if (hasKnowledge) original else allMembers.firstOrNull { it.id == cluster.medoidId } ?: original
        val knowledge = if (hasKnowledge) original.kpNames.distinct() else allMembers.flatMap { it.kpNames }.distinct()
        val causes = if (hasKnowledge) original.causeNames.distinct() else allMembers.flatMap { it.causeNames }.distinct()
        val semanticEnabled = repo.settings.getBool("reviewSemanticAudit", true)
        val logicEnabled = repo.settings.getBool("reviewLogicAudit", true)
        val context = JSONObject()
            .put("subject", original.subjectName)
            .put("reference", reference.stem)
            .put("reference_diagrams", JSONArray(repo.diagrams(reference.id).ifBlank { "[]" }))
            .put("knowledge_union", JSONArray(knowledge))
            .put("mistake_causes", JSONArray(causes))
            .put("previous_issues", JSONArray())
        val aiContext = AiRequestContext.current()
        // Because updatedAt is included, any edit to the question yields a new key.
        val sourceKey = "${original.id}:${original.updatedAt}"
        // A stored candidate is only reused when it was produced for the same revision of the question
        val sameSource = aiContext?.readArtifact?.invoke("variantSource") == sourceKey
        // A candidate left over from another revision is discarded before the new key is written
        // below.
        if (!sameSource) aiContext?.clearArtifacts?.invoke("variantCandidate")
        var lastVariant: GenQuestion? = if (sameSource) {
            aiContext?.readArtifact?.invoke("variantCandidate")?.let { saved ->
                runCatching { VariantCodec.decode(JSONObject(saved)) }.getOrNull()
            }
        } else null
        aiContext?.writeArtifact?.invoke("variantSource", sourceKey)
        while (aiContext?.active ?: AiClient.isForeground()) {
            aiContext?.awaitForeground(AiClient::isForeground)
            val variant = lastVariant ?: run {
                val result = brain.reviewVariant(context)
                if (!result.ok) {
                    // The listed codes are retried while budget.retry() allows it, and E1008
                    // instead spends a rejection and adds a correction note; any other failure
                    // ends with the original.
                    if (!(result.code in setOf("E1005", "E1006", "E1011", "E1012") && budget.retry())) {
                        if (!(result.code == "E1008" && budget.reject())) {
                            return VariantOutcome(null, "变式生成未通过，使用原题", budget.rejected, budget.retries)
                        }
                        context.put("previous_issues", JSONArray().put("JSON、必要图或必填内容不完整，请修正"))
                    }
                    null
                } else {
                    result.data ?: return VariantOutcome(null, "未返回有效变式，使用原题", budget.rejected, budget.retries)
                }
            } ?: continue
            // The candidate is saved before auditing so that a resumed run on the same revision
            // can audit it without regenerating.
            aiContext?.writeArtifact?.invoke("variantCandidate", VariantCodec.encode(variant).toString())
            val issues = mutableListOf<String>()
            // Names are compared trimmed, so covering 3 of 4 knowledge points gives 0.75 and an
            // issue, while an empty knowledge list counts as full coverage.
            val coverage = if (knowledge.isEmpty()) 1.0 else knowledge.count { kp -> variant.kp.any { it.trim() == kp.trim() } }.toDouble() / knowledge.size
            if (coverage < 1.0) issues += "变式必须覆盖参考题的全部复习知识点"
            if (semanticEnabled) {
                val embedding = runCatching { embedder.embedQuestion(variant.stem) }.getOrNull()
                    ?: return VariantOutcome(null, "本地向量暂不可用，使用原题", budget.rejected, budget.retries)
                // Cosine is comparable only when the variant and the centroid come from the same
                // embedding model.
                val reviewable = embedding.modelId == cluster.modelId
                if (!reviewable) return VariantOutcome(null, "模型空间正在重建，使用原题", budget.rejected, budget.retries)
                val cosine = VectorMath.cosine(embedding.values, cluster.centroid)
                // The highest overlap against any live member is used, and it is 0.0 when there
                // are none.
                val literal = allMembers.maxOfOrNull { ReviewRules.literalOverlap(it.stem, variant.stem) } ?: 0.0
                if (!ReviewRules.accepts(cosine, literal, coverage)) {
                    issues += "相似度需0.6~0.9、字面重叠<0.8、考点全部覆盖；当前 %.3f/%.3f/%.3f".format(cosine, literal, coverage)
                }
            }
            if (issues.isEmpty() && logicEnabled) {
                var audit = brain.auditVariant(variant)
                // Audit retries share the retry budget used by generation.
                while (!audit.ok && audit.code in setOf("E1005", "E1006", "E1011", "E1012") && budget.retry() && (aiContext?.active ?: AiClient.isForeground())) {
                    aiContext?.awaitForeground(AiClient::isForeground)
                    audit = brain.auditVariant(variant)
                }
                if (!audit.ok) return VariantOutcome(null, "逻辑审核暂不可用，使用原题", budget.rejected, budget.retries)
                issues += audit.data.orEmpty()
            }
            if (issues.isEmpty()) return VariantOutcome(variant, "变式审核通过", budget.rejected, budget.retries)
            // Clearing the candidate forces a fresh generation, with the rejected variant and its
            // issues fed back through the context.
            aiContext?.clearArtifacts?.invoke("variantCandidate")
            lastVariant = null
            if (!budget.reject()) return VariantOutcome(null, "已达到审核拒绝上限，使用原题", budget.rejected, budget.retries)
            context.put("previous_variant", VariantCodec.encode(variant)).put("previous_issues", JSONArray(issues))
        }
        // This is reached once the request context is inactive or the app has left the foreground.
        return VariantOutcome(null, "回到前台后可继续，当前使用原题", budget.rejected, budget.retries)
    }
}
