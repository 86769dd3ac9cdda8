/*
 * Turns raw text into vocabulary ids in three stages: normalising characters, splitting into words
 * and punctuation, then greedy longest-prefix subword lookup. It can also cut the id sequence into
 * overlapping windows. init reads the vocabulary and the unknown, CLS and SEP ids once, and the
 * other methods only read these fields.
 */
package com.quadabex.study.semantic

import java.text.Normalizer
import org.json.JSONObject

/**
 * BERT 式 WordPiece 分词：按模型附带的 tokenizer JSON（词表在 model.vocab）切词，
 * 再把词元序列切成可重叠的窗口，供 [LocalEmbedder] 逐窗推理。
 */
class WordPieceTokenizer(tokenizerJson: String) {
    /** 词元序列中的一段，start 含、end 不含；ids 是这段的词表编号。 */
    class Window(val start: Int, val end: Int, val ids: IntArray)

    private val vocab: Map<String, Int>
    private val unk: Int
    val cls: Int
    val sep: Int

    init {
        val model = JSONObject(tokenizerJson).getJSONObject("model")
        val table = model.getJSONObject("vocab")
        vocab = HashMap<String, Int>(table.length() * 2).also { map -> table.keys().forEach { map[it] = table.getInt(it) } }
        // getValue throws if a token is missing from the vocabulary, so a mismatched JSON fails at
        // construction rather than while tokenizing.
        unk = vocab.getValue(model.optString("unk_token", "[UNK]"))
        cls = vocab.getValue("[CLS]")
        sep = vocab.getValue("[SEP]")
    }

    /** 正文的词元编号，不含 [CLS]/[SEP]。 */
    fun tokenize(text: String): IntArray {
        val out = ArrayList<Int>()
        words(normalize(text)).forEach { word -> piece(word, out) }
        return out.toIntArray()
    }

    /**
     * 把词元切成至多 size 个一段、相邻重叠 overlap 个的窗口；空文本得到一个 [UNK] 窗口，
     * 这样第一段总从 0 开始且至少含一个词元。
     */
    fun windows(ids: IntArray, size: Int, overlap: Int): List<Window> {
        if (ids.isEmpty()) return listOf(Window(0, 1, intArrayOf(unk)))
        val out = mutableListOf<Window>()
        var start = 0
        while (true) {
            // Example with 10 ids, size 4 and overlap 1: [0,4), [3,7), [6,10). start only moves
            // forward while overlap is less than size.
            val end = minOf(ids.size, start + size)
            out += Window(start, end, ids.copyOfRange(start, end))
            if (end == ids.size) return out
            start = end - overlap
        }
    }

    // 小写、去重音、去控制符，汉字两侧加空格，与 BertNormalizer 一致。
    private fun normalize(text: String): String {
        // Lowercasing and then decomposing splits accents off into combining marks, which the next
        // branch drops, so É becomes e.
        val decomposed = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
        val out = StringBuilder(decomposed.length + 16)
        decomposed.forEach { c ->
            when {
                Character.getType(c) == Character.NON_SPACING_MARK.toInt() -> Unit
                c == '\u0000' || c == '\ufffd' -> Unit
                // Whitespace is tested before control characters, so tab, newline and carriage
                // return become spaces instead of vanishing.
                c == '\t' || c == '\n' || c == '\r' || Character.isWhitespace(c) || Character.isSpaceChar(c) -> out.append(' ')
                Character.isISOControl(c) -> Unit
                isCjk(c.code) -> out.append(' ').append(c).append(' ')
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    // 按空白切开，每个标点单独成词（BertPreTokenizer）。
    private fun words(text: String): List<String> {
        val out = mutableListOf<String>()
        val current = StringBuilder()
        fun flush() { if (current.isNotEmpty()) { out += current.toString(); current.clear() } }
        text.forEach { c ->
            when {
                // Only the plain space splits words here; this relies on normalize having turned
                // every other whitespace into it.
                c == ' ' -> flush()
                // Each punctuation mark ends the current word and stands alone, so "a,b" gives
                // "a", "," and "b".
                isPunctuation(c) -> { flush(); out += c.toString() }
                else -> current.append(c)
            }
        }
        flush()
        return out
    }

    // 最长前缀优先；找不到子词时整词记为 [UNK]。
    private fun piece(word: String, out: MutableList<Int>) {
        // Words longer than 100 characters are not searched and count as one unknown id.
        if (word.length > 100) { out += unk; return }
        val pieces = mutableListOf<Int>()
        var start = 0
        while (start < word.length) {
            var end = word.length
            var found: Int? = null
            // The candidate shrinks one character from the right until it is found. Pieces after
            // the first carry the ## prefix, so play and ##ing can cover playing if both are in
            // the vocabulary.
            while (start < end) {
                val candidate = (if (start > 0) "##" else "") + word.substring(start, end)
                found = vocab[candidate]
                if (found != null) break
                end--
            }
            // If any remainder has no match, the pieces already found for this word are dropped
            // and the whole word becomes one unknown id.
            if (found == null) { out += unk; return }
            pieces += found
            start = end
        }
        out += pieces
    }

    private fun isCjk(code: Int) = code in 0x4E00..0x9FFF || code in 0x3400..0x4DBF ||
        code in 0xF900..0xFAFF || code in 0x2F800..0x2FA1F || code in 0x20000..0x2A6DF

    private fun isPunctuation(c: Char): Boolean {
        val code = c.code
        // ASCII symbol ranges count as punctuation even where Unicode classes them as symbols,
        // e.g. $, ^ and `.
        if (code in 33..47 || code in 58..64 || code in 91..96 || code in 123..126) return true
        return when (Character.getType(c).toByte()) {
            Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
            Character.END_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
            Character.OTHER_PUNCTUATION -> true
            else -> false
        }
    }
}
