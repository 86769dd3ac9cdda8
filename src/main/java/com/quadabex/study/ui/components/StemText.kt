/*
 * Renders question stems that mix prose, light markdown, LaTeX math, code and numbered figure
 * anchors as Compose UI. Text is normalised, then parsed into StemBlock values, either from a
 * text("…")/formula("…")/figure(n) call syntax or from inline delimiters. The blocks are grouped
 * into StemItem values: styled text runs, block math, code boxes, figures, and math-bearing
 * passages that go to OfflineMathText as HTML with a plain fallback. Math becomes an
 * AnnotatedString through a small recursive LaTeX reader, using serif text, baseline-shifted
 * scripts, slash fractions and Unicode symbols. Results are remembered per composition and stored
 * in StemParseCache under a key made from the text and render options.
 */
package com.quadabex.study.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Matches the start of a text(, formula( or figure( call, with optional whitespace before the
 * parenthesis. An ASCII letter just before the name blocks the match, so "context(" is not a call.
 * If this matches anywhere in the trimmed stem, parseStem sends the whole stem to parseDsl.
 */
private val DSL_START = Regex("(?<![A-Za-z])(?:text|formula|figure)\\s*\\(")
/**
 * Matches a figure anchor such as [图3] or ⟨图3⟩; group 1 holds the digits. The opening and closing
 * brackets are separate alternatives, so a mixed pair like "[图 2⟩" also matches. Whitespace is
 * allowed between 图 and the number.
 */
private val FIGURE_ANCHOR = Regex("(?:\\[|⟨)图\\s*(\\d+)(?:\\]|⟩)")
/**
 * Characters that a backslash turns into a literal in parseInline. For example "\*" yields "*" in
 * plain text. A backslash before a letter is handled as bare LaTeX, and a backslash before any
 * other character stays a literal backslash.
 */
private val ESCAPABLE = setOf('*', '_', '#', '-', '`', '$', '\\', '[', ']', '(', ')', '+', '!', '.', '|', '{', '}', '~')
/**
 * Bare script word: a run of letters or digits, then one or more ^ or _ each followed by a brace
 * group without nested braces or newlines, a digit run, or one letter that is not followed by
 * another letter. "x^2", "a_{n}" and "x_1^2" match whole. "x^ab" does not match, because the
 * single letter a is followed by b.
 */
private val BARE_SCRIPT = Regex("[A-Za-z0-9]+(?:[\\^_](?:\\{[^{}\\n]+\\}|[0-9]+|[A-Za-z](?![A-Za-z])))+")
/**
 * Matches \begin{name} or \end{name}, with spaces or tabs allowed before the brace. Group 1 is
 * begin or end; group 2 is the name, letters with an optional trailing star such as align*.
 */
private val ENVIRONMENT_TOKEN = Regex("\\\\(begin|end)[ \\t]*\\{([A-Za-z]+\\*?)\\}")

/**
 * 题干与插图的图文流：按文档顺序把文字/公式/代码/图片放进同一个列表。
 * 公式在 Compose 侧渲染成带上下标/分式样式的 AnnotatedString；含公式的整段交给 OfflineMathText。
 */
@Composable
fun StemText(
    text: String,
    figures: Map<Int, String> = emptyMap(),
    style: TextStyle = TextStyle(fontSize = 16.sp, lineHeight = 28.sp),
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    showFigures: Boolean = true,
    onFigureClick: (Int) -> Unit = {},
    /** 点击公式时的回调。 */
    onMathTap: (() -> Unit)? = null,
    onMathLongPress: (() -> Unit)? = null,
    /** 可选中复制（长按选择文字）。 */
    selectable: Boolean = true,
    /** false 时公式不交给 OfflineMathText，只显示其纯文本。 */
    math: Boolean = true,
    /** 点击整段文字时的回调。 */
    onClick: (() -> Unit)? = null,
) {
    // The click handler goes on the caller's modifier, which StemTextBody puts on its outermost
    // Text or Column, so the whole body is the click target.
    val clickModifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier
    // Selection is offered only for full-length stems with no click handler. Truncated previews
    // and clickable stems render the same body without a SelectionContainer.
    if (selectable && onClick == null && maxLines == Int.MAX_VALUE) {
        SelectionContainer {
            StemTextBody(text, figures, style, clickModifier, maxLines, showFigures, onFigureClick, onMathTap, onMathLongPress, math)
        }
    } else {
        StemTextBody(text, figures, style, clickModifier, maxLines, showFigures, onFigureClick, onMathTap, onMathLongPress, math)
    }
}

/**
 * Runs the pipeline: normalise, try the plain fast path, build a cache key, then parse and group
 * blocks. Truncated mode (maxLines set) renders one ellipsized Text. Full mode renders a Column
 * with one child per StemItem. Returns without drawing anything when the normalised stem is blank.
 */
@Composable
private fun StemTextBody(
    stem: String,
    figures: Map<Int, String>,
    style: TextStyle,
    modifier: Modifier,
    maxLines: Int,
    showFigures: Boolean,
    onFigureClick: (Int) -> Unit,
    onMathTap: (() -> Unit)?,
    onMathLongPress: (() -> Unit)?,
    math: Boolean,
) {
    // Keyed on the raw stem, so newline normalisation runs again only when the input text changes.
    val cleanStem = remember(stem) { prepareQuestionText(stem) }
    // Blank or whitespace-only stems render nothing at all, not even an empty Text.
    if (cleanStem.isBlank()) return
    // The non-null result is the prose-formatted text (sub-question and option line breaks) for
    // stems with no markup characters. It skips block parsing and cache lookup entirely. Null
    // means the full parser is needed.
    val plainText = remember(cleanStem) {
        if (isPlainFastPath(cleanStem)) {
            formatQuestionProse(cleanStem).trim()
        } else {
            null
        }
    }
    if (plainText != null) {
        Text(
            text = plainText,
            style = style,
            modifier = modifier,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
        return
    }

    // The warning and code backgrounds are baked into the spans of the parsed items, so both
    // colours must be part of the cache key below. Otherwise a theme switch would reuse items
    // drawn with the old colours.
    val warnBg = if (isSystemInDarkTheme()) Color(0x59FFD54F) else Color(0xFFFFF59D)
    val codeBg = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    val cacheKey = remember(cleanStem, maxLines, showFigures, warnBg, codeBg) {
        buildString {
            append(cleanStem.length).append(':').append(cleanStem)
            append('\u0001').append(maxLines)
            append('\u0001').append(showFigures)
            append('\u0001').append(warnBg.value.toString())
            append('\u0001').append(codeBg.value.toString())
        }
    }
    // On a cache miss, full mode groups math passages via buildFullRenderItems. Truncated mode
    // uses buildRenderItems with figures forced off, so figures become inline "[图n]" text and can
    // be ellipsized with the rest. The result is stored under the key before it is returned.
    val items = remember(cacheKey) {
        StemParseCache.get(cacheKey) ?: run {
            val parsed = if (maxLines == Int.MAX_VALUE) {
                buildFullRenderItems(
                    parseStemSafe(cleanStem),
                    warnBg,
                    codeBg,
                    showFigures,
                )
            } else {
                val blocks = parseStemSafe(cleanStem)
                buildRenderItems(blocks, warnBg, codeBg, showFigures = false)
            }
            StemParseCache.put(cacheKey, parsed)
            parsed
        }
    }
    // In truncated mode every item, including code and block math, is flattened into one
    // whitespace-collapsed line. This lets maxLines and the ellipsis apply across the whole stem
    // instead of to each block.
    if (maxLines != Int.MAX_VALUE) {
        val compact = remember(items) { compactStemItems(items) }
        Text(
            text = compact,
            style = style,
            modifier = modifier,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
        return
    }
    // Full mode gives each item its own child in document order. maxLines is Int.MAX_VALUE here,
    // so the per-item Text limits never truncate.
    Column(modifier = modifier) {
        items.forEach { item ->
            when (item) {
                is StemItem.TextBlock -> {
                    Text(
                        text = item.text,
                        style = style,
                        maxLines = maxLines,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                is StemItem.BlockMath -> {
                    // Block math is drawn one sp smaller than the body text and padded slightly,
                    // so it stands apart from the surrounding prose.
                    Text(
                        text = item.text,
                        style = style.copy(fontSize = (style.fontSize.value - 1f).sp),
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                    )
                }
                is StemItem.RichMath -> if (!math) {
                    // With math disabled, the passage is shown as its fallback: plain text with
                    // scripts flattened to Unicode or ^{…}/_{…} by summaryWithScripts.
                    Text(text = item.fallback, style = style)
                } else {
                    // Receives the escaped HTML built in buildFullRenderItems plus the same
                    // fallback string, and forwards the tap and long-press callbacks.
                    OfflineMathText(
                        html = item.html,
                        fallback = item.fallback,
                        style = style,
                        onTap = onMathTap,
                        onLongPress = onMathLongPress,
                    )
                }
                is StemItem.CodeBlock -> {
                    // 代码段自成一个底色块。
                    Box(
                        modifier = Modifier
                            .padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(codeBg)
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    ) {
                        // Code uses the body font size with a 1.45× line height. For example, 16sp
                        // text gives a 23.2sp line height.
                        Text(
                            text = item.code,
                            fontFamily = FontFamily.Monospace,
                            fontSize = style.fontSize,
                            lineHeight = (style.fontSize.value * 1.45f).sp,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
                is StemItem.Figure -> {
                    // A figure index missing from the map passes a null path, and StemFigure then
                    // shows its "missing" placeholder.
                    StemFigure(
                        index = item.index,
                        path = figures[item.index],
                        onClick = { onFigureClick(item.index) },
                    )
                }
            }
        }
    }
}

/** 统一换行符，并把连续多个空行压成一个空行。 */
fun prepareQuestionText(source: String): String =
    source.replace("\r\n", "\n").replace('\r', '\n').replace(Regex("\n[ \t]*\n(?:[ \t]*\n)+"), "\n\n")

/** 单行预览：公式的上下标尽量转成 Unicode 上下标字符。 */
fun questionSummary(source: String): String =
    prepareQuestionText(source)
        .let { parseStemSafe(it) }
        .let { blocks -> buildRenderItems(blocks, Color.Transparent, Color.Transparent, false) }
        .let(::compactStemItems)
        .let(::summaryWithScripts)

/**
 * Collects only spans that carry a baselineShift, which appendLatexScript adds for ^ and _, sorted
 * by start and then end. With no script spans the plain text is returned unchanged. Otherwise the
 * scripts are flattened recursively over the whole string.
 */
private fun summaryWithScripts(text: AnnotatedString): String {
    val scripts = text.spanStyles
        .filter { it.item.baselineShift != null }
        .sortedWith(compareBy(AnnotatedString.Range<SpanStyle>::start, AnnotatedString.Range<SpanStyle>::end))
    if (scripts.isEmpty()) return text.text
    return renderWithScripts(text, 0, text.length, scripts)
}

/**
 * Copies text between script ranges and replaces each range that lies within [cursor, end] with
 * its flattened content. Ranges that start before the cursor (already emitted inside an enclosing
 * range) or run past end are skipped. Nested ranges are passed down as children. Example: "x2"
 * with a superscript span on "2" gives "x" plus the mapped digit; "xab" with a subscript span on
 * "ab" gives "x_{ab}".
 */
private fun renderWithScripts(
    text: AnnotatedString,
    start: Int,
    end: Int,
    scripts: List<AnnotatedString.Range<SpanStyle>>,
): String {
    var cursor = start
    val output = StringBuilder()
    scripts.forEachIndexed { index, range ->
        if (range.start < cursor || range.end > end) return@forEachIndexed
        output.append(text.text.substring(cursor, range.start))
        val children = scripts.drop(index + 1).filter { it.start >= range.start && it.end <= range.end }
        val value = renderWithScripts(text, range.start, range.end, children)
        val superscript = range.item.baselineShift == BaselineShift.Superscript
        val mapped = if (superscript) {
            "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079\u207a\u207b\u207c\u207d\u207e\u207f\u2071"
        } else {
            "\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089\u208a\u208b\u208c\u208d\u208e\u2099\u1d62"
        }
        // Only leaf scripts made entirely of the listed characters are mapped. Each character
        // picks the entry at the same index in the mapped string chosen above. A script with
        // nested scripts, or with any other character, keeps ^{…} or _{…} around its flattened
        // text.
        if (children.isEmpty() && value.all { it in "0123456789+-=()ni" }) {
            value.forEach { output.append(mapped["0123456789+-=()ni".indexOf(it)]) }
        } else {
            output.append(if (superscript) "^{" else "_{").append(value).append('}')
        }
        cursor = range.end
    }
    output.append(text.text.substring(cursor, end))
    return output.toString()
}

/**
 * Joins every item's text with single spaces: code blocks as their code, rich math as its
 * fallback, figures as "[图n]". It then collapses all whitespace runs. Span styles from TextBlock
 * and BlockMath survive, which is what summaryWithScripts relies on.
 */
private fun compactStemItems(items: List<StemItem>): AnnotatedString = buildAnnotatedString {
    items.forEach { item ->
        if (length > 0) append(" ")
        when (item) {
            is StemItem.TextBlock -> append(item.text)
            is StemItem.BlockMath -> append(item.text)
            is StemItem.RichMath -> append(item.fallback)
            is StemItem.CodeBlock -> append(item.code)
            is StemItem.Figure -> append("[图${item.index}]")
        }
    }
}.collapseWhitespace()

/** 把普通文字转成 HTML：转义后只保留加粗与标题两种 markdown。 */
private fun proseHtml(source: String): String =
    "<span class=\"prose\">" + escapeQuestionHtml(formatQuestionProse(source))
        .replace(Regex("\\*\\*([^*\\n]+)\\*\\*"), "<strong>$1</strong>")
        .replace(Regex("(?m)^#{1,6} +(.+)$"), "<strong>$1</strong>") + "</span>"

/**
 * Replaces each whitespace run with one space while keeping the spans of the kept characters. A
 * leading run is dropped because nothing has been output yet; a trailing run is dropped because it
 * reaches lastIndex. Example: "  a \n b  " becomes "a b".
 */
private fun AnnotatedString.collapseWhitespace(): AnnotatedString {
    var cursor = 0
    val output = AnnotatedString.Builder()
    Regex("\\s+").findAll(text).forEach { match ->
        if (match.range.first > cursor) output.append(subSequence(cursor, match.range.first))
        if (output.length > 0 && match.range.last < lastIndex) output.append(' ')
        cursor = match.range.last + 1
    }
    if (cursor < length) output.append(subSequence(cursor, length))
    return output.toAnnotatedString()
}

/**
 * True only when both (1) and (2) appear, with ASCII or full-width parentheses (which may be
 * mixed). Each must sit at the start of the text or after whitespace or one of the listed
 * punctuation marks. Example: "已知：（1）x；（2）y" is true, but a lone "(1)" is false.
 */
private fun hasSubquestionSeries(source: String): Boolean =
    Regex("(?:^|[\\s。；：？！?!;:])[（(]1[）)]").containsMatchIn(source) &&
        Regex("(?:^|[\\s。；：？！?!;:])[（(]2[）)]").containsMatchIn(source)

/**
 * 只在真正有（1）（2）小问时拆行；A/B 选项成组出现时才把选项拆到新行。
 */
fun formatQuestionProse(source: String, forceSeries: Boolean = false): String {
    // The sub-question and option checks below look at the original source, while their
    // replacements apply to the progressively edited text.
    var text = source
    if (forceSeries || hasSubquestionSeries(source)) {
        // Moves a marker (1) to (99) onto a new line when it directly follows sentence
        // punctuation, dropping any spaces or tabs between them. Example: "已知； (2)求" becomes
        // "已知；\n(2)求". Markers after other characters stay where they are.
        text = Regex("([。；：？！?!;:])[ \\t]*([（(][1-9][0-9]?[）)])")
            .replace(text, "$1\n$2")
    }
    // A/B/C... 必须像（1）（2）一样成组：单独一个“A”哪怕右侧带表达式，
    // 也可能是公式符号或普通文字，不能把整段原文拆碎。
    if (Regex("(?:^|\\s)A[.．、]").containsMatchIn(source) &&
        Regex("\\sB[.．、]").containsMatchIn(source)
    ) {
        // Runs only when "A." (or 、 or ．) appears at the start or after whitespace and "B."
        // appears after whitespace. Every space or tab run before any A–H option label then
        // becomes a newline. Example: "x=1 A. 2 B. 3" becomes "x=1\nA. 2\nB. 3".
        text = Regex("[ \\t]+([A-H][.．、])").replace(text, "\n$1")
    }
    return text
}

/** 没有任何格式符的题干走快速路径，不解析 markdown/公式。 */
private fun isPlainFastPath(text: String): Boolean {
    // Tracks whether nothing but newlines has been seen on the current line, so "- " counts as a
    // list marker only at column zero. Any leading space disables that check.
    var atLineStart = true
    // Any character that the full parser would treat specially causes a false return, which sends
    // the text down the slow path. dslCallAt does not check the preceding character, so words like
    // "context(" also leave the fast path. That only costs a full parse.
    text.forEachIndexed { index, char ->
        when (char) {
            '\n' -> atLineStart = true
            '$', '\\', '*', '_', '^', '`', '#' -> return false
            '[' -> if (text.startsWith("[图", index)) return false
            '⟨' -> if (text.startsWith("⟨图", index)) return false
            '-', '•' -> if (atLineStart && index + 1 < text.length && text[index + 1] == ' ') return false
            't' -> if (dslCallAt(text, index, "text")) return false
            'f' -> if (dslCallAt(text, index, "formula") || dslCallAt(text, index, "figure")) return false
        }
        // Every non-newline character, including spaces, ends the line-start state.
        if (char != '\n') atLineStart = false
    }
    // Reaching the end means no markdown, math, figure anchor or call syntax was found.
    return true
}

/**
 * True when name starts exactly at start and is followed, after optional whitespace, by an opening
 * parenthesis. For example, "text (" matches at its t.
 */
private fun dslCallAt(text: String, start: Int, name: String): Boolean {
    if (!text.startsWith(name, start)) return false
    var cursor = start + name.length
    while (cursor < text.length && text[cursor].isWhitespace()) cursor++
    return cursor < text.length && text[cursor] == '('
}

/**
 * Splits blocks into passages at each shown figure. A passage containing any inline or display
 * math becomes one RichMath item (HTML plus fallback). Other passages expand into ordinary render
 * items. When figures are hidden, Figure blocks stay inside passages and appear as anchor text.
 */
private fun buildFullRenderItems(
    blocks: List<StemBlock>,
    warnBg: Color,
    codeBg: Color,
    showFigures: Boolean,
): List<StemItem> {
    val items = mutableListOf<StemItem>()
    val passage = mutableListOf<StemBlock>()
    // 含公式的一段整体转成 HTML 交给离线公式渲染，否则按普通文字流处理。
    fun flushPassage() {
        if (passage.isEmpty()) return
        if (passage.any { it is StemBlock.Math || it is StemBlock.MathBlock }) {
            // Every block type is escaped before it is wrapped. Math goes into span or div
            // elements tagged with data-math inline or display; prose goes through proseHtml;
            // inline and block code use code and pre. Figures only reach this point when figures
            // are hidden, and they become "[图n]" prose.
            val html = buildString {
                passage.forEach { block ->
                    append(
                        when (block) {
                            is StemBlock.Math ->
                                "<span class=\"formula\" data-math=\"inline\">" + escapeQuestionHtml(block.latex) + "</span>"
                            is StemBlock.MathBlock ->
                                "<div class=\"formula display\" data-math=\"display\">" + escapeQuestionHtml(block.latex) + "</div>"
                            is StemBlock.Plain -> proseHtml(block.text)
                            is StemBlock.InlineCode -> "<code>" + escapeQuestionHtml(block.code) + "</code>"
                            is StemBlock.Code -> "<pre>" + escapeQuestionHtml(block.code) + "</pre>"
                            is StemBlock.Raw -> proseHtml(block.text)
                            is StemBlock.Figure -> proseHtml("[图${block.index}]")
                        },
                    )
                }
            }
            // The fallback reuses the ordinary renderer on the same passage, compacts it to one
            // line, and flattens its script spans. That way the plain version shows x² rather than
            // losing the superscript.
            items.add(
                StemItem.RichMath(
                    html,
                    summaryWithScripts(compactStemItems(buildRenderItems(passage, warnBg, codeBg, false))),
                ),
            )
            // The passage list is reused across flushes, so it must be cleared before the next
            // block is added.
            passage.clear()
            return
        }
        items.addAll(buildRenderItems(passage, warnBg, codeBg, false))
        passage.clear()
    }
    for (block in blocks) {
        // A shown figure ends the current passage and becomes its own item between the passages
        // around it.
        if (block is StemBlock.Figure && showFigures) {
            flushPassage()
            items.add(StemItem.Figure(block.index))
            continue
        }
        passage.add(block)
    }
    // Flushes the trailing passage after the last figure. This is also the only flush when no
    // figures are shown.
    flushPassage()
    return items
}

/**
 * Figure numbers are 1-based, so the first path maps to 1. For example, ["a.png", "b.png"] gives
 * {1: a.png, 2: b.png}. An empty list gives an empty map.
 */
fun figureMapOf(paths: List<String>): Map<Int, String> =
    paths.mapIndexed { index, path -> (index + 1) to path }.toMap()

/**
 * Shows a placeholder for a null or blank path. Otherwise it decodes the file off the main thread
 * and shows it as a clickable image. Until decoding finishes, and whenever BitmapFactory returns
 * null, the "读取失败" placeholder is shown.
 */
@Composable
private fun StemFigure(index: Int, path: String?, onClick: () -> Unit) {
    if (path.isNullOrBlank()) {
        StemFigurePlaceholder("[图$index 缺失]")
        return
    }
    // produceState restarts with a null value whenever path changes, and decoding runs on
    // Dispatchers.IO so file reads stay off the UI thread.
    val bitmap by produceState<Bitmap?>(null, path) {
        value = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(path) }
    }
    val loaded = bitmap
    if (loaded == null) {
        StemFigurePlaceholder("[图$index 读取失败]")
    } else {
        // Width fills the column and height is capped at 120dp. ContentScale.Fit keeps the whole
        // image visible within that box.
        Image(
            bitmap = loaded.asImageBitmap(),
            contentDescription = "图$index",
            modifier = Modifier
                .padding(vertical = 4.dp)
                .fillMaxWidth()
                .heightIn(max = 120.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable { onClick() },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Small label on a surfaceVariant background, used for both the missing-path and the failed-decode
 * cases.
 */
@Composable
private fun StemFigurePlaceholder(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}

/** 解析失败时整段作为原文保留。 */
private fun parseStemSafe(stem: String): List<StemBlock> = runCatching {
    // Any exception thrown here is caught by runCatching. getOrElse then returns an empty list for
    // an empty stem, or one Raw block holding the whole stem, so the text is still displayed.
    val blocks = parseStem(stem)
    // Plain texts are joined before the check, so (1) and (2) split into separate Plain blocks by
    // a formula still count as a series.
    val hasSeries = hasSubquestionSeries(blocks.filterIsInstance<StemBlock.Plain>().joinToString(" ") { it.text })
    if (hasSeries) {
        blocks.mapIndexed { index, block ->
            if (block is StemBlock.Plain) {
                // A non-first Plain block that begins with (n) gets a leading newline. This puts
                // the marker on a new line even when a formula, not punctuation, precedes it.
                val prefix = if (index > 0 && Regex("^[（(][1-9][0-9]?[）)]").containsMatchIn(block.text)) "\n" else ""
                // forceSeries is true because the series was detected across blocks and may not be
                // visible within this one block.
                StemBlock.Plain(prefix + formatQuestionProse(block.text, true))
            } else {
                block
            }
        }
    } else {
        blocks
    }
}.getOrElse { if (stem.isEmpty()) emptyList() else listOf(StemBlock.Raw(stem)) }

/**
 * Trims first, so leading or trailing whitespace never becomes a block, and an all-space stem
 * yields no blocks.
 */
private fun parseStem(stem: String): List<StemBlock> {
    val source = stem.trim()
    if (source.isEmpty()) return emptyList()
    return if (DSL_START.containsMatchIn(source)) parseDsl(source) else parseInline(source)
}

/** 解析 text("…") / formula("…") / figure(n) 形式的题干，格式不对的尾部整体当原文。 */
private fun parseDsl(src: String): List<StemBlock> {
    // Each loop pass parses the prose before the next call inline, then consumes exactly one call.
    // A malformed call turns the rest of the source into Raw and ends the loop.
    val blocks = ArrayList<StemBlock>()
    var i = 0
    while (i < src.length) {
        val match = DSL_START.find(src, i)
        // With no call left, the rest is parsed as inline text unless it is blank.
        if (match == null) {
            val rest = src.substring(i)
            if (!rest.isBlank()) blocks.addAll(parseInline(rest))
            break
        }
        if (match.range.first > i) {
            val before = src.substring(i, match.range.first)
            if (!before.isBlank()) blocks.addAll(parseInline(before))
        }
        // Recovers the bare call name from the match. For example, "formula (" trims to "formula
        // (", loses "(", and trims again to "formula".
        val name = match.value.trim().removeSuffix("(").trim()
        var cursor = match.range.last + 1
        // figure takes a bare integer with optional spaces, e.g. "figure( 3 )" gives Figure(3).
        // Non-digits, no digits, or a number too large for Int make toIntOrNull or the ')' check
        // fail, which sends the rest to Raw.
        if (name == "figure") {
            while (cursor < src.length && src[cursor].isWhitespace()) cursor++
            var end = cursor
            while (end < src.length && src[end].isDigit()) end++
            val number = src.substring(cursor, end).toIntOrNull()
            while (end < src.length && src[end].isWhitespace()) end++
            if (number != null && end < src.length && src[end] == ')') {
                blocks.add(StemBlock.Figure(number))
                i = end + 1
            } else {
                // The whole tail from the call's start is kept as one highlighted Raw block, so
                // nothing after a malformed call is dropped.
                blocks.add(StemBlock.Raw(src.substring(match.range.first)))
                i = src.length
            }
            continue
        }
        while (cursor < src.length && src[cursor].isWhitespace()) cursor++
        if (cursor < src.length && src[cursor] == '"') {
            // readQuoted handles escapes and returns the content with the index after the closing
            // quote. Null means the string was never closed.
            val quoted = readQuoted(src, cursor)
            if (quoted == null) {
                blocks.add(StemBlock.Raw(src.substring(match.range.first)))
                i = src.length
                continue
            }
            val (content, after) = quoted
            var end = after
            while (end < src.length && src[end].isWhitespace()) end++
            if (end < src.length && src[end] == ')') {
                // formula content becomes one Math block as written. text content is parsed inline
                // again, so markdown and $…$ inside text("…") still work.
                if (name == "formula") {
                    blocks.add(StemBlock.Math(content))
                } else {
                    blocks.addAll(parseInline(content))
                }
                i = end + 1
                continue
            }
            // A string without a following ')' is treated as a malformed call.
            blocks.add(StemBlock.Raw(src.substring(match.range.first)))
            i = src.length
            continue
        }
        // text or formula followed by something other than a quote, e.g. formula(x), is also
        // malformed.
        blocks.add(StemBlock.Raw(src.substring(match.range.first)))
        i = src.length
    }
    return blocks
}

/** 读取从 [quoteAt] 处引号开始的字符串，返回内容和收尾引号之后的位置；没有收尾引号返回 null。 */
private fun readQuoted(src: String, quoteAt: Int): Pair<String, Int>? {
    val out = StringBuilder()
    var index = quoteAt + 1
    while (index < src.length) {
        val c = src[index]
        // \n becomes a newline, \\ and \" become the bare character, and any other escape keeps
        // its backslash. This lets LaTeX like \frac survive inside formula("…"). A backslash as
        // the last character is copied literally.
        if (c == '\\' && index + 1 < src.length) {
            when (val next = src[index + 1]) {
                'n' -> out.append('\n')
                '\\', '"' -> out.append(next)
                else -> out.append('\\').append(next)
            }
            index += 2
            continue
        }
        // Returns the unescaped content and the position just after the closing quote.
        if (c == '"') return out.toString() to index + 1
        out.append(c)
        index++
    }
    // Reaching the end without a closing quote returns null, which the caller treats as malformed.
    return null
}

/** 查找收尾标记；已知从某位置起找不到的标记记在 [failed] 里，避免重复扫描。 */
private fun findClosing(text: String, from: Int, token: String, failed: MutableMap<String, Int>): Int {
    // failed maps each token to the smallest start position from which it is known to be absent. A
    // search from that point or later must also fail, so it returns -1 without scanning again.
    // Example: "$" not found from 1 records 1, and a later search from 5 returns at once. This
    // keeps many unclosed markers from rescanning the text each time.
    val failedFrom = failed[token]
    if (failedFrom != null && from >= failedFrom) return -1
    val index = text.indexOf(token, from)
    if (index < 0) {
        // Keeps the smaller of the old and new failure positions, because absence from an earlier
        // start implies absence from every later one.
        failed[token] = failed[token]?.let { minOf(it, from) } ?: from
        return -1
    }
    return index
}

private fun parseInline(text: String): List<StemBlock> {
    // Empty text yields no blocks. Otherwise prose accumulates in plain and is flushed as a Plain
    // block before each special block, keeping document order.
    if (text.isEmpty()) return emptyList()
    val blocks = ArrayList<StemBlock>()
    val plain = StringBuilder()
    // Failure memo for findClosing, shared by every delimiter search in this one text.
    val failed = HashMap<String, Int>()
    fun flush() {
        if (plain.isNotEmpty()) {
            blocks.add(StemBlock.Plain(plain.toString()))
            plain.clear()
        }
    }
    val length = text.length
    var i = 0
    while (i < length) {
        val c = text[i]
        // Bare scripts are tried only where a letter or digit starts a word, so the match covers
        // the whole word. Example: "2x^2+1" gives Math("2x^2") and then plain "+1". Inside "ax^2"
        // no new match starts at x.
        if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9') {
            // 裸写的上下标（x^2、a_{n}）只在单词开头识别。
            val prev = text.getOrNull(i - 1)
            val script = if (prev == null || (prev !in 'A'..'Z' && prev !in 'a'..'z' && prev !in '0'..'9')) {
                BARE_SCRIPT.matchAt(text, i)
            } else {
                null
            }
            if (script != null) {
                flush()
                blocks.add(StemBlock.Math(script.value))
                i = script.range.last + 1
                continue
            }
        }
        // Triple-backtick fence. When no closing fence exists, the three backticks are kept as
        // literal text and scanning continues right after them.
        if (c == '`' && i + 2 < length && text[i + 1] == '`' && text[i + 2] == '`') {
            i += 3
            val close = findClosing(text, i, "```", failed)
            if (close < 0) {
                plain.append("```")
                continue
            }
            flush()
            var code = text.substring(i, close)
            // 去掉开头标记所在行（语言名）。
            val newline = code.indexOf('\n')
            if (newline >= 0) code = code.substring(newline + 1)
            blocks.add(StemBlock.Code(code))
            i = close + 3
            continue
        }
        // Single-backtick inline code. An immediately following backtick (empty content) or no
        // closing backtick keeps this backtick as literal text.
        if (c == '`') {
            i++
            val close = findClosing(text, i, "`", failed)
            if (close <= i) {
                plain.append(c)
                continue
            }
            flush()
            blocks.add(StemBlock.InlineCode(text.substring(i, close)))
            i = close + 1
            continue
        }
        // $…$ is inline math and $$…$$ is display math. An unclosed marker is kept as one literal
        // $ and scanning resumes at the next character. Example: "$$x$" has no closing $$, so the
        // first $ is literal and "$x$" then becomes Math("x").
        if (c == '$') {
            val next = i + 1
            val display = next < length && text[next] == '$'
            val width = if (display) 2 else 1
            val contentStart = i + width
            val close = findClosing(text, contentStart, if (display) "\$\$" else "\$", failed)
            if (close >= 0) {
                flush()
                val latex = text.substring(contentStart, close)
                blocks.add(if (display) StemBlock.MathBlock(latex) else StemBlock.Math(latex))
                i = close + width
                continue
            }
            plain.append(c)
            i = next
            continue
        }
        // \( … \) is inline math and \[ … \] is display math. Escaped punctuation from ESCAPABLE
        // becomes literal. A backslash before a letter starts bare LaTeX. Anything else, including
        // an unclosed \( or \[, keeps the backslash as text and continues after it.
        if (c == '\\' && i + 1 < length) {
            val next = i + 1
            val d = text[next]
            if (d == '(' || d == '[') {
                val contentStart = i + 2
                val close = findClosing(text, contentStart, if (d == '(') "\\)" else "\\]", failed)
                if (close >= 0) {
                    flush()
                    val latex = text.substring(contentStart, close)
                    blocks.add(if (d == '(') StemBlock.Math(latex) else StemBlock.MathBlock(latex))
                    i = close + 2
                    continue
                }
            } else if (d in ESCAPABLE) {
                plain.append(d)
                i += 2
                continue
            }
            if (d.isLetter()) {
                // 没有定界符的裸 LaTeX 命令：读到行尾、$、图号或中文为止。
                val end = bareMathEnd(text, i)
                if (end > i) {
                    flush()
                    blocks.add(StemBlock.Math(text.substring(i, end).trimEnd()))
                    i = end
                    continue
                }
            }
            plain.append(c)
            i = next
            continue
        }
        // find may return a later anchor, so the match must begin exactly at i. Otherwise the
        // bracket is ordinary text.
        if (c == '[' || c == '⟨') {
            val anchor = FIGURE_ANCHOR.find(text, i)
            val number = if (anchor != null && anchor.range.first == i) anchor.groupValues[1].toIntOrNull() else null
            if (anchor != null && number != null) {
                flush()
                blocks.add(StemBlock.Figure(number))
                i = anchor.range.last + 1
                continue
            }
        }
        plain.append(c)
        i++
    }
    flush()
    return blocks
}

/**
 * Scans bare LaTeX from start. Whole \begin…\end environments and \\ pairs are skipped so their
 * newlines or braces cannot end the run. It stops at a newline or $, and, outside braces, at a
 * figure anchor, a character in the checked CJK ideograph range, or the listed full-width
 * punctuation. Brace depth never drops below zero.
 */
private fun bareMathEnd(text: String, start: Int): Int {
    var depth = 0
    var index = start
    while (index < text.length) {
        val c = text[index]
        if (c == '\\') {
            val environment = latexEnvironmentAt(text, index)
            if (environment != null) {
                index = environment.end
                continue
            }
            if (text.getOrNull(index + 1) == '\\') {
                index += 2
                continue
            }
        }
        if (c == '\n' || c == '$' || (depth == 0 && (text.startsWith("[图", index) ||
                text.startsWith("⟨图", index) || c in '\u3400'..'\u9fff' || c in "，。；：？！"))
        ) {
            break
        }
        if (c == '{') depth++
        if (c == '}') depth = (depth - 1).coerceAtLeast(0)
        index++
    }
    return index
}

/** 简化的 markdown：行首 # 标题、- / * / • 列表、**加粗** / __加粗__、*斜体* / _斜体_。 */
private fun appendMarkdown(
    out: AnnotatedString.Builder,
    text: String,
    failed: MutableMap<String, Int>,
    lineStartAtStart: Boolean,
) {
    // heading, bold and italic track styles pushed onto out. They are popped at each newline and
    // at the end, so no style crosses a line; an unclosed ** ends at the line break.
    val length = text.length
    var heading = false
    var bold = false
    var italic = false
    fun closeLineStyles() {
        if (heading) {
            out.pop()
            heading = false
        }
        if (bold) {
            out.pop()
            bold = false
        }
        if (italic) {
            out.pop()
            italic = false
        }
    }
    // lineStartAtStart lets a caller say whether this fragment continues a line. Heading and list
    // markers are recognised only at a real line start.
    var lineStart = lineStartAtStart
    var i = 0
    while (i < length) {
        val c = text[i]
        if (c == '\n') {
            closeLineStyles()
            out.append('\n')
            i++
            lineStart = true
            continue
        }
        // One to four # followed by a space make the rest of the line bold, and the markers are
        // dropped. Five or more hashes stay as text. "- ", "* " and "• " at line start become "•
        // ".
        if (lineStart) {
            var hashes = 0
            while (hashes < 4 && i + hashes < length && text[i + hashes] == '#') hashes++
            if (hashes in 1..4 && i + hashes < length && text[i + hashes] == ' ') {
                out.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                heading = true
                i += hashes + 1
                lineStart = false
                continue
            }
            if (i + 1 < length && (c == '-' || c == '*' || c == '•') && text[i + 1] == ' ') {
                out.append('•')
                out.append(' ')
                i += 2
                lineStart = false
                continue
            }
            lineStart = false
        }
        // Heading lines are copied verbatim, so * and _ inside a heading are not treated as
        // emphasis.
        if (heading) {
            out.append(c)
        } else if (c == '*' || c == '_') {
            // 三个及以上连续的 _ 是填空横线，原样保留。
            if (c == '_' && text.startsWith("___", i)) {
                while (i < length && text[i] == '_') out.append(text[i++])
                continue
            }
            val next = i + 1
            // A doubled marker closes bold if it is open. Otherwise it opens bold only if the same
            // pair appears later in the text, and is kept as literal characters if not.
            if (next < length && text[next] == c) {
                if (bold) {
                    out.pop()
                    bold = false
                    i += 2
                    continue
                }
                i += 2
                if (findClosing(text, i, if (c == '*') "**" else "__", failed) >= 0) {
                    out.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    bold = true
                } else {
                    out.append(c)
                    out.append(c)
                }
                continue
            }
            // 词中间的 _ 不当斜体标记。
            val prev = if (i > 0) text[i - 1] else ' '
            val leftFlank = c == '*' || !prev.isLetterOrDigit()
            if (!bold && leftFlank) {
                if (italic) {
                    out.pop()
                    italic = false
                } else if (findClosing(text, next, c.toString(), failed) >= 0) {
                    out.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    italic = true
                } else {
                    out.append(c)
                }
            } else {
                out.append(c)
            }
            i = next
            continue
        } else {
            out.append(c)
        }
        i++
    }
    // Pops anything still open at the end of the fragment, so the builder's style stack is
    // balanced when this returns.
    closeLineStyles()
}

/**
 * Accumulates inline content (prose, inline math, inline code, raw text, hidden figures) into one
 * AnnotatedString. Block math, code blocks and shown figures flush that string and become separate
 * items. lineStart carries across blocks, so "a\n" followed by a Plain "# b" is still read as a
 * heading.
 */
private fun buildRenderItems(
    blocks: List<StemBlock>,
    warnBg: Color,
    codeBg: Color,
    showFigures: Boolean,
): List<StemItem> {
    val items = ArrayList<StemItem>()
    var current = AnnotatedString.Builder()
    var hasText = false
    var lineStart = true
    fun flush() {
        if (hasText) {
            items.add(StemItem.TextBlock(current.toAnnotatedString()))
            current = AnnotatedString.Builder()
            hasText = false
        }
    }
    for (block in blocks) {
        when (block) {
            is StemBlock.Plain -> if (block.text.isNotEmpty()) {
                // Each Plain block gets a fresh failure memo because findClosing positions refer
                // to this block's own text. lineStart is based on the unformatted text, not the
                // line-broken version.
                appendMarkdown(current, formatQuestionProse(block.text), HashMap(), lineStart)
                lineStart = block.text.endsWith('\n')
                hasText = true
            }
            is StemBlock.Math -> {
                // Math that renders to nothing (e.g. an empty or all-space formula) does not mark
                // text as present or end a line.
                val rendered = renderMath(block.latex, warnBg)
                if (rendered.length > 0) {
                    current.append(rendered)
                    hasText = true
                    lineStart = false
                }
            }
            is StemBlock.MathBlock -> {
                flush()
                // Display math is one item even when it renders empty. The next Plain block then
                // starts on a fresh line.
                items.add(StemItem.BlockMath(renderMath(block.latex, warnBg)))
                lineStart = true
            }
            is StemBlock.InlineCode -> {
                current.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg))
                // Empty inline code is drawn as a single space so the code span still has a
                // character to carry its background.
                current.append(if (block.code.isEmpty()) " " else block.code)
                current.pop()
                hasText = true
                lineStart = false
            }
            is StemBlock.Code -> {
                flush()
                // Trailing newlines are removed from fenced code so the code box has no blank last
                // line.
                items.add(StemItem.CodeBlock(block.code.trimEnd('\n')))
                lineStart = true
            }
            is StemBlock.Raw -> if (block.text.isNotEmpty()) {
                // Raw blocks (unparsed input) are shown verbatim with the warning background.
                current.pushStyle(SpanStyle(background = warnBg))
                current.append(block.text)
                current.pop()
                lineStart = block.text.endsWith('\n')
                hasText = true
            }
            is StemBlock.Figure -> if (showFigures) {
                // A shown figure breaks the text flow. A hidden one stays inline as "[图n]".
                flush()
                items.add(StemItem.Figure(block.index))
                lineStart = true
            } else {
                current.append("[图${block.index}]")
                hasText = true
                lineStart = false
            }
        }
    }
    flush()
    return items
}

/** Skips TeX whitespace and `%` comments. */
internal fun skipLatexSpacing(source: String, from: Int): Int {
    var index = from
    while (index < source.length) {
        // A % comment is skipped up to its newline, and that newline is then consumed as
        // whitespace on the next pass.
        if (source[index].isWhitespace()) { index++; continue }
        if (source[index] == '%') {
            val newline = source.indexOf('\n', index)
            index = if (newline >= 0) newline else source.length
            continue
        }
        break
    }
    return index
}

/**
 * Returns null unless a \begin{name} starts exactly at start. A stack of names follows nesting:
 * each \begin pushes, and each \end must match the top. When the outer \end closes, the result
 * holds the name, the body start after "{name}", the body end at \end, and the end after the
 * closing "}". Example: "\begin{cases}a\end{cases}" has body "a".
 */
private fun latexEnvironmentAt(source: String, start: Int): LatexEnvironment? {
    val opening = ENVIRONMENT_TOKEN.matchAt(source, start) ?: return null
    if (opening.groupValues[1] != "begin") return null
    val stack = ArrayDeque<String>()
    stack.addLast(opening.groupValues[2])
    var index = opening.range.last + 1
    while (index < source.length) {
        when (source[index]) {
            '%' -> {
                val newline = source.indexOf('\n', index)
                index = if (newline >= 0) newline else source.length
            }
            '\\' -> {
                val token = ENVIRONMENT_TOKEN.matchAt(source, index)
                // Any other backslash skips two characters, so escaped braces and \\ row breaks
                // are stepped over together.
                if (token == null) { index += 2; continue }
                val name = token.groupValues[2]
                if (token.groupValues[1] == "begin") {
                    // Nesting deeper than 64 levels is treated as malformed.
                    if (stack.size >= 64) return null
                    stack.addLast(name)
                } else {
                    // A mismatched \end makes the whole environment malformed. An unclosed one
                    // also returns null when the loop finishes.
                    if (stack.lastOrNull() != name) return null
                    stack.removeLast()
                    if (stack.isEmpty()) {
                        return LatexEnvironment(
                            opening.groupValues[2], opening.range.last + 1, index, token.range.last + 1,
                        )
                    }
                }
                index = token.range.last + 1
            }
            else -> index++
        }
    }
    return null
}

/** Splits an environment body into rows (`\\`) and cells (`&`) at the top brace level. */
private fun latexRows(source: String): List<List<String>> {
    // cell marks where the current cell's text begins. Cells split at & and rows at \\, but only
    // outside braces.
    val rows = mutableListOf<List<String>>()
    val current = mutableListOf<String>()
    var cell = 0
    var depth = 0
    var index = 0
    while (index < source.length) {
        when (val char = source[index]) {
            '%' -> {
                val newline = source.indexOf('\n', index)
                index = if (newline >= 0) newline else source.length
            }
            '\\' -> {
                // Nested environments are skipped whole, so their & and \\ do not split the outer
                // table.
                val environment = latexEnvironmentAt(source, index)
                if (environment != null) { index = environment.end; continue }
                // After a row break, an optional * and an optional [length] spacing argument are
                // skipped. Example: "a\\[2pt] b" gives rows ["a"] and [" b"].
                if (depth == 0 && source.getOrNull(index + 1) == '\\') {
                    current += source.substring(cell, index); rows += current.toList(); current.clear()
                    cell = index + 2
                    if (source.getOrNull(cell) == '*') cell = index + 3
                    cell = Regex("[ \\t]*\\[[^\\]\\r\\n]*\\]").matchAt(source, cell)?.range?.last?.plus(1) ?: cell
                    index = cell
                } else index += 2
            }
            '{' -> { depth++; index++ }
            '}' -> { depth = (depth - 1).coerceAtLeast(0); index++ }
            '&' -> if (depth == 0) {
                current += source.substring(cell, index); cell = index + 1; index++
            } else index++
            else -> index++
        }
    }
    current += source.substring(cell)
    // The final row is kept only if some cell is non-blank, so a trailing \\ adds no empty row.
    // Earlier rows are kept even when blank.
    if (current.any { it.isNotBlank() }) rows += current.toList()
    return rows
}

/**
 * Renders an environment linearly: an opening delimiter, rows joined by " ; ", cells joined by a
 * separator that depends on the kind, then a closing delimiter. Example:
 * "\begin{pmatrix}1&2\\3&4\end{pmatrix}" gives "( 1, 2 ; 3, 4 )". Unknown names or malformed
 * bodies are highlighted as raw text, and cur.i moves past the environment.
 */
private fun appendLatexEnvironment(
    out: AnnotatedString.Builder,
    cur: LatexCursor,
    start: Int,
    warnBg: Color,
) {
    val environment = latexEnvironmentAt(cur.s, start)
    if (environment == null) {
        // An unmatched \begin highlights everything from it to the end of the formula and stops
        // rendering there.
        appendWarn(out, cur.s.substring(start), warnBg); cur.i = cur.s.length; return
    }
    // Starred variants render like the unstarred ones, so align* is handled as align.
    val name = environment.name.removeSuffix("*")
    val delimiters = when (name) { "pmatrix" -> "( " to " )"; "smallmatrix", "bmatrix", "matrix", "array" -> "[ " to " ]";
    "Bmatrix", "cases" -> "{ " to " }"; "dcases" -> "{ " to " }"; "Vmatrix" -> "‖ " to " ‖"
    "vmatrix" -> "| " to " |"; "aligned", "align", "alignat", "alignedat", "gather", "gathered", "split", "equation", "displaymath" -> "" to ""; else -> null }
    cur.i = environment.end
    if (delimiters == null) {
        appendWarn(out, cur.s.substring(start, environment.end), warnBg); return
    }
    var body = cur.s.substring(environment.bodyStart, environment.bodyEnd).trim()
    // alignat, alignedat and array start with a brace argument that is removed before splitting.
    // For array that argument must contain only c, l, r and whitespace. Example:
    // "\begin{array}{cc}1&2\end{array}" gives "[ 1, 2 ]".
    if (name == "alignat" || name == "array" || name == "alignedat") {
        val close = if (body.startsWith("{")) findGroupEnd(body, 0) else -1
        if (close < 0 || (name == "array" && !body.substring(1, close).matches(Regex("[clr\\s]+")))) {
            appendWarn(out, cur.s.substring(start, environment.end), warnBg); return
        }
        body = body.substring(close + 1)
    }
    // In alignment environments & pairs are joined directly, and every second & starts a new pair
    // shown with " ; ". "x&=1&y&=2" gives "x=1 ; y=2". cases uses " | ", so "x&x>0" gives "x |
    // x>0".
    val alternating = name in setOf("aligned", "alignedat", "align", "alignat", "split")
    out.append(delimiters.first)
    latexRows(body).forEachIndexed { row, cells ->
        if (row > 0) out.append(" ; ")
        cells.forEachIndexed { column, source ->
            if (column > 0) out.append(
                if (name == "cases" || name == "dcases") " | "
                else if (alternating) { if (column % 2 == 0) " ; " else "" }
                else ", ",
            )
            // Each cell goes through renderMath on its own, so cells are trimmed, can nest
            // commands and environments, and fail independently.
            out.append(renderMath(source, warnBg))
        }
    }
    out.append(delimiters.second)
}

/**
 * Trims the input and returns empty for blank input. Unbalanced braces highlight the whole
 * formula. Otherwise the formula is read into a serif span, and any unread tail is highlighted.
 * Any throwable from the reader is caught and turns the entire formula into highlighted source
 * text.
 */
private fun renderMath(latex: String, warnBg: Color): AnnotatedString {
    val source = latex.trim()
    if (source.isEmpty()) return AnnotatedString("")
    return try {
        buildAnnotatedString {
            if (!hasBalancedLatexGroups(source)) {
                appendWarn(this, source, warnBg); return@buildAnnotatedString
            }
            // 公式用衬线字体。
            pushStyle(SpanStyle(fontFamily = FontFamily.Serif))
            val cur = LatexCursor(source)
            appendLatexSeq(this, cur, stopAtBrace = false, warnBg = warnBg)
            if (cur.i < cur.s.length) appendWarn(this, cur.s.substring(cur.i), warnBg)
            pop()
        }
    } catch (e: Throwable) {
        buildAnnotatedString {
            pushStyle(SpanStyle(background = warnBg))
            append(source) // 解析出意外也只退化成带底色的原文。
            pop()
        }
    }
}

/**
 * A backslash skips the next character, so \{ and \} are not counted; % comments are skipped as
 * well. Returns false on depth below zero or above 64. Example: "\{a}" reaches depth -1 and fails.
 */
private fun hasBalancedLatexGroups(source: String): Boolean {
    var depth = 0
    var index = 0
    while (index < source.length) {
        when (source[index]) {
            '\\' -> index++
            '%' -> { val newline = source.indexOf('\n', index); index = if (newline >= 0) newline else source.length }
            '{' -> { depth++; if (depth > 64) return false }
            '}' -> { depth--; if (depth < 0) return false }
        }
        index++
    }
    return depth == 0
}

// 解析不了的片段带警示底色原样留在原位置。
private fun appendWarn(out: AnnotatedString.Builder, text: String, warnBg: Color) {
    // An empty fragment pushes no style, so no zero-length spans are produced.
    if (text.isEmpty()) return
    out.pushStyle(SpanStyle(background = warnBg))
    out.append(text)
    out.pop()
}

/** 返回与 [braceAt] 处左大括号配对的右大括号位置，没有则返回 -1。 */
private fun findGroupEnd(s: String, braceAt: Int): Int {
    // Expects a '{' at braceAt. Escaped characters are skipped and depth is counted until it
    // returns to zero. Example: "{a{b}c}" from 0 returns 6. Returns -1 when unclosed.
    var depth = 0
    var index = braceAt
    while (index < s.length) {
        when (s[index]) {
            '\\' -> index++
            '{' -> depth++
            '}' -> {
                depth--
                if (depth == 0) return index
            }
        }
        index++
    }
    return -1
}

/**
 * Main reading loop. A '{' opens a group whose braces vanish, and inside a group the matching '}'
 * ends the call after consuming it. At top level a stray '}' is highlighted. ^ and _ take the next
 * atom as a script. &, newlines, tabs and % comments produce no output, while ordinary spaces are
 * kept.
 */
private fun appendLatexSeq(
    out: AnnotatedString.Builder,
    cur: LatexCursor,
    stopAtBrace: Boolean,
    warnBg: Color,
) {
    while (cur.i < cur.s.length) {
        when (val c = cur.peek()!!) {
            '}' -> {
                if (stopAtBrace) { cur.i++; return }
                appendWarn(out, "}", warnBg); cur.i++
            }
            '{' -> { cur.i++; appendLatexSeq(out, cur, stopAtBrace = true, warnBg) }
            '^' -> { cur.i++; appendLatexScript(out, cur, superscript = true, warnBg) }
            '_' -> { cur.i++; appendLatexScript(out, cur, superscript = false, warnBg) }
            '\\' -> appendLatexCommand(out, cur, warnBg)
            '%' -> { val newline = cur.s.indexOf('\n', cur.i); cur.i = if (newline >= 0) newline else cur.s.length }
            '&', '\n', '\r', '\t' -> cur.i++
            else -> { out.append(c); cur.i++ }
        }
    }
}

/**
 * Only one atom follows the marker, so "x^23" raises just "2" and "x^{23}" raises both digits. The
 * atom is drawn at 0.75em with a baseline shift. With nothing after the marker, the marker itself
 * is highlighted.
 */
private fun appendLatexScript(
    out: AnnotatedString.Builder,
    cur: LatexCursor,
    superscript: Boolean,
    warnBg: Color,
) {
    val atom = readLatexAtom(cur, warnBg)
    if (atom == null) {
        appendWarn(out, if (superscript) "^" else "_", warnBg); return
    }
    val baseline = if (superscript) BaselineShift.Superscript else BaselineShift.Subscript
    out.pushStyle(SpanStyle(baselineShift = baseline, fontSize = 0.75.em))
    out.append(atom)
    out.pop()
}

/**
 * Skips spaces, then reads a brace group, one command, or one character. Returns null only at the
 * end of the formula, which callers treat as a missing argument.
 */
private fun readLatexAtom(cur: LatexCursor, warnBg: Color): AnnotatedString? {
    cur.skipSpaces()
    if (cur.i >= cur.s.length) return null
    return when (cur.peek()) {
        '{' -> {
            cur.i++
            buildAnnotatedString { appendLatexSeq(this, cur, stopAtBrace = true, warnBg) }
        }
        '\\' -> buildAnnotatedString { appendLatexCommand(this, cur, warnBg) }
        else -> { val c = cur.peek()!!; cur.i++; AnnotatedString(c.toString()) }
    }
}

/**
 * Handles one backslash sequence. A non-letter after the backslash is a symbol escape. Letters
 * form a command name that is dispatched to structural handlers, then to the symbol and function
 * tables. Any other name is highlighted together with its following brace group.
 */
private fun appendLatexCommand(out: AnnotatedString.Builder, cur: LatexCursor, warnBg: Color) {
    if (cur.peek() != '\\') return
    val begin = cur.i
    cur.i++
    if (cur.i >= cur.s.length) { appendWarn(out, "\\", warnBg); return }
    val head = cur.s[cur.i]
    // Escapes: \\ and the spacing escapes give a space, \! gives nothing, escaped specials give
    // themselves, and \| gives a double bar. Any other escaped character is highlighted with its
    // backslash.
    if (!head.isLetter()) {
        // 转义符号 \\ \, \; \! \{ \& \# 之类。
        cur.i++
        when (head) {
            '\\' -> out.append(' ')
            ',', ';', ':', ' ' -> out.append(' ')
            '!' -> {}
            '{' -> out.append('{')
            '}' -> out.append('}')
            '%' -> out.append('%')
            '$' -> out.append('$')
            '#' -> out.append('#')
            '&' -> out.append('&')
            '_' -> out.append('_')
            '|' -> out.append('‖')
            else -> appendWarn(out, cur.s.substring(begin, cur.i), warnBg)
        }
        return
    }
    val nameStart = cur.i
    // The name includes only letters, so "\alpha2" reads "alpha" and leaves "2" for the main loop.
    while (cur.i < cur.s.length && cur.s[cur.i].isLetter()) cur.i++
    when (val name = cur.s.substring(nameStart, cur.i)) {
        // 只影响排版大小/上下限位置的命令直接忽略。
        "limits", "nolimits", "displaystyle", "textstyle", "scriptstyle" -> {}
        "frac", "cfrac", "dfrac", "tfrac" -> {
            // A fraction needs two atoms; if either is missing, the text read so far is
            // highlighted. When ^ or _ follows, the whole fraction is wrapped so "\frac{a}{b}^2"
            // shows "(a/b)" with a raised 2, not a/b².
            val num = readLatexAtom(cur, warnBg)
            val den = readLatexAtom(cur, warnBg)
            if (num == null || den == null) { appendWarn(out, cur.s.substring(begin, cur.i), warnBg); return }
            val scriptFollows = skipLatexSpacing(cur.s, cur.i).let {
                cur.s.getOrNull(it) == '^' || cur.s.getOrNull(it) == '_'
            }
            if (scriptFollows) out.append('(')
            appendFrac(out, num, den)
            if (scriptFollows) out.append(')')
        }
        "overline", "bar", "vec" -> {
            val atom = readLatexAtom(cur, warnBg)
            if (atom == null) { appendWarn(out, cur.s.substring(begin, cur.i), warnBg); return }
            // \bar and \vec append a combining mark, which attaches to the last character of the
            // atom. \overline keeps only the content.
            out.append(atom)
            // 普通文本画不出顶线：\bar/\vec 用组合字符近似，\overline 只保留内容。
            when (name) {
                "overline" -> {}
                "bar" -> out.append('\u0304') // 组合上划线
                "vec" -> out.append('\u20D7') // 组合右箭头
            }
        }
        "sqrt" -> {
            // 可选次数 \sqrt[n]{x}：次数原样写在 √ 前。
            var degree = ""
            // The degree in brackets is copied as trimmed raw text, not rendered. Example:
            // "\sqrt[3]{x}" gives "3√(x)".
            if (cur.peek() == '[') {
                val close = cur.s.indexOf(']', cur.i)
                if (close > 0) { degree = cur.s.substring(cur.i + 1, close).trim(); cur.i = close + 1 }
            }
            val atom = readLatexAtom(cur, warnBg)
            if (atom == null) { appendWarn(out, cur.s.substring(begin, cur.i), warnBg); return }
            if (degree.isNotEmpty()) out.append(degree)
            out.append('√')
            // 根号只覆盖紧跟的一个原子：强制补括号，避免 √a+b 被读成 (√a)+b。
            out.append('(')
            out.append(atom)
            out.append(')')
        }
        "begin" -> appendLatexEnvironment(out, cur, begin, warnBg)
        "mathrm", "operatorname", "text", "mathbf", "mathit", "mbox" -> {
            // The argument is copied literally, not parsed as math. Escapes keep only the
            // following character and inner braces stay. Example: "\text{a b}" gives "a b".
            val arg = readLatexRawGroup(cur)
            if (arg == null) { appendWarn(out, cur.s.substring(begin, cur.i), warnBg); return }
            out.append(arg)
        }
        "left", "right" -> {
            // \left( \right) 等定界符去掉命令只留符号；\left. 这种"空定界"直接吞掉。
            cur.skipSpaces()
            // After \left or \right, a delimiter character (or one escaped character) is kept,
            // with < and > turned into angle brackets and "." giving nothing. Example: "\left\{"
            // gives "{". Anything else highlights the text read so far.
            val delim = if (cur.i >= cur.s.length) null else {
                var d = cur.peek()!!
                cur.i++
                if (d == '\\' && cur.i < cur.s.length) { d = cur.peek()!!; cur.i++ }
                when (d) {
                    '.' -> ""
                    '(', ')', '[', ']', '|' -> d.toString()
                    '{' -> "{"
                    '}' -> "}"
                    '<' -> "⟨"
                    '>' -> "⟩"
                    else -> null
                }
            }
            if (delim == null) { appendWarn(out, cur.s.substring(begin, cur.i), warnBg); return }
            out.append(delim)
        }
        else -> when {
            // Symbol names take priority over function names. Neither table shares a name with the
            // structural commands above.
            latexSymbol(name) != null -> out.append(latexSymbol(name)!!)
            latexFunction(name) != null -> {
                out.append(latexFunction(name)!!)
                // 函数名后紧跟分式时，把分式连同其后的上下标一起括起来。
                val beforeSpace = cur.i
                cur.skipSpaces()
                val fractionAhead = Regex("\\\\(?:[dtc]?frac)\\b").matchAt(cur.s, cur.i) != null
                if (fractionAhead) {
                    readLatexAtom(cur, warnBg)?.let { argument ->
                        out.append('(')
                        val scriptCheck = cur.i
                        cur.skipSpaces()
                        val hadScript = cur.peek() == '^' || cur.peek() == '_'
                        // Spaces after the fraction are consumed only when a script follows.
                        // Otherwise they are left for the main loop to output.
                        if (!hadScript) cur.i = scriptCheck
                        out.append(argument)
                        while (hadScript && (cur.peek() == '^' || cur.peek() == '_')) {
                            val superscript = cur.s[cur.i++] == '^'
                            appendLatexScript(out, cur, superscript, warnBg)
                            val scriptSpaceCheck = cur.i
                            cur.skipSpaces()
                            if (cur.peek() != '^' && cur.peek() != '_') cur.i = scriptSpaceCheck
                        }
                        out.append(')')
                    }
                } else cur.i = beforeSpace
            }
            else -> {
                // 读不懂的命令：跳到紧随的 {…} 组一起圈进背景色，文字不丢。
                if (cur.peek() == '{') {
                    val close = findGroupEnd(cur.s, cur.i)
                    if (close > 0) cur.i = close + 1
                }
                appendWarn(out, cur.s.substring(begin, cur.i), warnBg)
            }
        }
    }
}

/**
 * A fraction is written on one line as numerator/denominator, with each side wrapped in
 * parentheses if needed. Example: "\frac{a+b}{2}" gives "(a+b)/2".
 */
private fun appendFrac(out: AnnotatedString.Builder, num: AnnotatedString, den: AnnotatedString) {
    appendFracPart(out, num)
    out.append('/')
    appendFracPart(out, den)
}

/** 分子/分母里有运算符或空格时加括号。 */
private fun appendFracPart(out: AnnotatedString.Builder, part: AnnotatedString) {
    // Spaces and the listed operators trigger the parentheses. '/' is in the list, so nested
    // fractions stay readable: "\frac{\frac{1}{2}}{3}" gives "(1/2)/3".
    val needParen = part.text.any { it == ' ' || it == '+' || it == '-' || it == '−' ||
        it == '=' || it == '×' || it == '·' || it == '÷' || it == '/' }
    if (needParen) out.append('(')
    out.append(part)
    if (needParen) out.append(')')
}

/**
 * Reads a command argument as literal text. A non-brace character is returned alone. A brace group
 * is returned without its outer braces, keeping nested braces and the character after each
 * backslash. An unclosed group, or reaching the end of the formula, returns null.
 */
private fun readLatexRawGroup(cur: LatexCursor): String? {
    cur.skipSpaces()
    if (cur.i >= cur.s.length) return null
    if (cur.s[cur.i] != '{') { val c = cur.s[cur.i]; cur.i++; return c.toString() }
    cur.i++
    val out = StringBuilder()
    var depth = 1
    while (cur.i < cur.s.length) {
        val c = cur.s[cur.i]
        if (c == '\\' && cur.i + 1 < cur.s.length) { out.append(cur.s[cur.i + 1]); cur.i += 2; continue }
        if (c == '{') { depth++; out.append(c); cur.i++; continue }
        // Only the brace that brings depth back to zero ends the group. Inner closing braces are
        // copied into the result.
        if (c == '}') { depth--; cur.i++; if (depth == 0) return out.toString(); out.append('}'); continue }
        out.append(c); cur.i++
    }
    return null
}

// LaTeX 符号命令到 Unicode 字符的映射。
internal fun latexSymbol(name: String): String? = when (name) {
    "alpha" -> "α"; "beta" -> "β"; "gamma" -> "γ"; "delta" -> "δ"
    "epsilon", "varepsilon" -> "ε"; "zeta" -> "ζ"; "eta" -> "η"; "theta" -> "θ"
    "vartheta" -> "ϑ"; "iota" -> "ι"; "kappa" -> "κ"; "lambda" -> "λ"
    "mu" -> "μ"; "nu" -> "ν"; "xi" -> "ξ"; "pi" -> "π"; "rho" -> "ρ"
    "sigma" -> "σ"; "varsigma" -> "ς"; "tau" -> "τ"; "upsilon" -> "υ"; "phi" -> "φ"
    "varphi" -> "ϕ"; "chi" -> "χ"; "psi" -> "ψ"; "omega" -> "ω"
    "Gamma" -> "Γ"; "Delta" -> "Δ"; "Theta" -> "Θ"; "Lambda" -> "Λ"
    "Xi" -> "Ξ"; "Pi" -> "Π"; "Sigma" -> "Σ"; "Upsilon" -> "Υ"
    "Phi" -> "Φ"; "Psi" -> "Ψ"; "Omega" -> "Ω"
    "int" -> "∫"; "iint" -> "∬"; "oint" -> "∮"
    "sum" -> "∑"; "prod" -> "∏"
    "cdot" -> "·"; "times" -> "×"; "div" -> "÷"; "pm" -> "±"; "mp" -> "∓"; "ast" -> "\u2217"
    "leftrightarrow" -> "↔"; "leftarrow" -> "←"; "Leftarrow" -> "⇐";"to" -> "→"
    "Rightarrow" -> "⇒"; "rightarrow" -> "→"; "Leftrightarrow" -> "⇔"; "mapsto" -> "↦"
    "le", "leq" -> "≤"; "ge", "geq" -> "≥"; "neq", "ne" -> "≠"; "approx" -> "≈"; "sim" -> "∼"; "cong" -> "≅"; "equiv" -> "≡"
    "infty" -> "∞"; "partial" -> "∂"; "nabla" -> "∇"; "prime" -> "′"
    "angle" -> "∠"; "perp" -> "⊥"; "triangle" -> "△"; "circ" -> "°"
    "therefore" -> "∴"; "because" -> "∵"; "star" -> "⋆"
    "forall" -> "∀"; "exists" -> "∃"; "neg" -> "¬"; "lor" -> "∨"; "land" -> "∧"
    "cup" -> "∪"; "cap" -> "∩"; "subset" -> "⊂"; "supset" -> "⊃"; "subseteq" -> "⊆"
    "supseteq" -> "⊇"; "in" -> "∈"; "notin" -> "∉"; "emptyset", "varnothing" -> "∅"
    "langle" -> "⟨"; "rangle" -> "⟩"
    "parallel" -> "\u2225"; "vert", "lvert", "rvert" -> "|"; "degree" -> "°"
    "quad" -> "  "; "qquad" -> "    "; "cdots", "dots", "ldots" -> "…"; "propto" -> "∝"
    else -> null
}

/**
 * Function names that render as their own name, such as sin or lim, rather than as a symbol.
 * appendLatexCommand uses a non-null result to decide whether a following fraction is wrapped.
 */
private fun latexFunction(name: String): String? = when (name) {
    "sin", "cos", "tan", "cot", "sec", "csc",
    "arcsin", "arccos", "arctan",
    "log", "ln", "lg", "exp",
    "lim", "max", "min", "sup", "inf",
    "gcd", "det", "mod" -> name
    else -> null
}
