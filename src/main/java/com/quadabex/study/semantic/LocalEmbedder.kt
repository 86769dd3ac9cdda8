/*
 * Produces sentence vectors on device with ONNX Runtime. load builds the session and tokenizer
 * once and caches them in model. Short texts go through embed using only their first window, while
 * questions go through planQuestion, then embedWindow for each window, then representative. pause
 * and foreground only change status or release the cached model; since foreground, load and run
 * share the instance lock, a release waits for any inference already running.
 */
package com.quadabex.study.semantic

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.LongBuffer

/**
 * 本地句向量模型（all-MiniLM-L6-v2 量化版，ONNX Runtime 推理）。模型与词表是应用资产，
 * 首次推理时加载；加载失败时 [status] 为 "model_failed"。
 */
class LocalEmbedder(private val context: Context) {
    companion object {
        const val MODEL_ID = "all-minilm-l6-v2-q"
        private const val MODEL_ASSET = "models/all-minilm-l6-v2-q.onnx"
        private const val TOKENIZER_ASSET = "models/all-minilm-l6-v2-q-tokenizer.json"
        // 模型最多 128 个词元，去掉 [CLS]/[SEP] 后每窗 126 个，相邻窗口重叠 32 个。
        private const val WINDOW = 126
        /**
         * Windows step by 126 − 32 = 94 tokens, so a 300-token question becomes [0,126), [94,220)
         * and [188,300).
         */
        private const val OVERLAP = 32
    }

    private class Model(val session: OrtSession, val tokenizer: WordPieceTokenizer)

    @Volatile private var model: Model? = null

    /** idle 未加载 · ready 可用 · paused 已暂停 · model_failed 模型无法加载。 */
    @Volatile var status = "idle"
        private set

    /**
     * 进前台时解除暂停；退后台且 [wanted] 仍成立时释放模型，下次推理再加载。
     */
    @Synchronized
    fun foreground(on: Boolean, wanted: () -> Boolean = { true }) {
        if (!wanted()) return
        if (on) {
            // Resuming gives ready only if a model is still cached; otherwise it gives idle, so
            // the next inference loads the model again.
            if (status == "paused") status = if (model != null) "ready" else "idle"
        } else {
            model?.session?.close()
            model = null
            // A failure status survives a move to the background, so releasing the model does not
            // clear it.
            if (status != "model_failed") status = "idle"
        }
    }

    /** 暂停：标记状态，进行中的推理照常结束。 */
    fun pause() {
        // This call is unsynchronized and changes only status. The embed methods never read
        // status, and load keeps paused after a successful load instead of switching to ready.
        if (status != "model_failed") status = "paused"
    }

    @Synchronized
    private fun load(): Model {
        // A cached model returns at once; because load is synchronized, concurrent first calls
        // create only one session.
        model?.let { return it }
        return try {
            val tokenizer = WordPieceTokenizer(context.assets.open(TOKENIZER_ASSET).use { it.readBytes().toString(Charsets.UTF_8) })
            val bytes = context.assets.open(MODEL_ASSET).use { it.readBytes() }
            Model(OrtEnvironment.getEnvironment().createSession(bytes, OrtSession.SessionOptions()), tokenizer).also {
                model = it
                if (status != "paused") status = "ready"
            }
        } catch (e: Exception) {
            status = "model_failed"
            throw e
        } catch (e: UnsatisfiedLinkError) {
            // A missing native library raises an Error rather than an Exception, so it is wrapped
            // in IllegalStateException for callers that catch Exception.
            status = "model_failed"
            throw IllegalStateException("ONNX Runtime unavailable", e)
        }
    }

    /** 题目的窗口计划：按词元切窗，逐窗推理后由 [representative] 合成。 */
    fun planQuestion(text: String): QuestionEmbeddingPlan {
        // Even a plan needs the full model load, so it can fail with the same errors as inference.
        val tokenizer = load().tokenizer
        return QuestionEmbeddingPlan(MODEL_ID, tokenizer.windows(tokenizer.tokenize(text), WINDOW, OVERLAP))
    }

    /** 推理一个窗口；modelId 与当前模型不同时抛 [EmbeddingSpaceChanged]。 */
    fun embedWindow(modelId: String, window: WordPieceTokenizer.Window): Embedding {
        if (modelId != MODEL_ID) throw EmbeddingSpaceChanged()
        // Load and run happen under one lock, so a background release cannot close the session
        // between them.
        return Embedding(MODEL_ID, synchronized(this) { run(load(), window.ids) })
    }

    /** 整题向量：各窗口按覆盖长度加权平均。 */
    fun embedQuestion(text: String): Embedding {
        val plan = planQuestion(text)
        return representative(plan.windows.map { QuestionChunk(it.start, it.end, embedWindow(plan.modelId, it)) })
    }

    /** 一段文字的向量，只取前 126 个词元。 */
    fun embed(text: String): Embedding {
        return Embedding(MODEL_ID, synchronized(this) {
            val current = load()
            run(current, current.tokenizer.windows(current.tokenizer.tokenize(text), WINDOW, OVERLAP).first().ids)
        })
    }

    // [CLS] ids [SEP] 过模型，按注意力掩码对最后一层取平均后归一化。与 foreground 同锁：
    // 退后台关闭会话要等进行中的推理结束。
    @Synchronized
    private fun run(model: Model, ids: IntArray): FloatArray {
        val env = OrtEnvironment.getEnvironment()
        // For ids [a, b] the tokens are [cls, a, b, sep], and shape [1, 4] makes a batch of one.
        val tokens = LongArray(ids.size + 2).also { it[0] = model.tokenizer.cls.toLong(); ids.forEachIndexed { i, id -> it[i + 1] = id.toLong() }; it[ids.size + 1] = model.tokenizer.sep.toLong() }
        val shape = longArrayOf(1, tokens.size.toLong())
        val inputs = mutableMapOf<String, OnnxTensor>()
        try {
            // Every input the session declares is filled: the ids, an all-ones mask because there
            // is no padding, and zeros for anything else.
            model.session.inputNames.forEach { name ->
                val values = when (name) {
                    "input_ids" -> tokens
                    "attention_mask" -> LongArray(tokens.size) { 1 }
                    else -> LongArray(tokens.size)
                }
                inputs[name] = OnnxTensor.createTensor(env, LongBuffer.wrap(values), shape)
            }
            model.session.run(inputs).use { result ->
                @Suppress("UNCHECKED_CAST")
                val hidden = (result.get(0).value as Array<Array<FloatArray>>)[0]
                val pooled = FloatArray(hidden[0].size)
                // Each value is divided by the token count as it is added, which gives the mean
                // over all rows including CLS and SEP. This equals the mask-weighted mean because
                // the mask is all ones.
                hidden.forEach { row -> row.forEachIndexed { i, v -> pooled[i] += v / hidden.size } }
                return VectorMath.normalized(pooled)
            }
        } finally {
            // Tensors already created are closed in finally, even if a later tensor or the run
            // itself throws.
            inputs.values.forEach { it.close() }
        }
    }
}
