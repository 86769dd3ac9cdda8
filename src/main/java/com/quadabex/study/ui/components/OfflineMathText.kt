/*
 * Shows question HTML with math formulas in a transparent WebView, rendering the formulas with
 * KaTeX files served from app assets under the host question.local, and shows a plain Text
 * fallback until the page reports its height. The composable builds one HTML shell per text style
 * and keeps the current style key and content in the WebView's tag as a MathPageContent. A new
 * style reloads the shell, and onPageFinished then pushes the stored content into it; a change of
 * content alone is pushed through evaluateJavascript. The page calls back through the MathLayout
 * bridge, either with a measured height, which sets the view's height and makes it visible, or
 * with a failure, which removes the WebView and leaves the fallback text.
 */
package com.quadabex.study.ui.components

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayInputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import org.json.JSONObject

/**
 * Replaces the five characters that carry meaning in HTML with entities, so that text can sit in
 * element content or in a quoted attribute. For example, a<"b" becomes a&lt;&quot;b&quot;.
 */
internal fun escapeQuestionHtml(text: String): String = buildString {
    text.forEach { character -> append(when (character) {
        '&' -> "&amp;"
        '<' -> "&lt;"
        '>' -> "&gt;"
        '"' -> "&quot;"
        '\'' -> "&#39;"
        else -> character.toString()
    }) }
}

internal fun mathHtmlDocument(body: String, size: Float, leading: Float, color: Int): String {
    // Masking with 0xFFFFFF drops the alpha channel, so 0x80FF0000 becomes "#FF0000" and the page
    // text is always opaque.
    val hex = String.format(Locale.ROOT, "#%06X", color and 0xFFFFFF)
    // In the page script, report sends a height only once the content holds nodes. renderQuestion
    // replaces the content when given a string, then renders each [data-math] element, in display
    // mode when the attribute is 'display'. A formula that fails keeps its source text and gets
    // the math-error class, while a missing katex or any other error calls MathLayout.failed.
    // Heights are sent again on resize, after fonts load, and at 100 and 500 ms, because layout
    // can change after the first render.
    return """
        <!doctype html><html lang="zh-CN"><head>
        <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1">
        <meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src 'unsafe-inline' https://question.local; style-src 'unsafe-inline' https://question.local; font-src https://question.local; connect-src 'none'; img-src 'none'; frame-src 'none'">
        <link rel="stylesheet" href="https://question.local/katex.min.css">
        <style>
        *{box-sizing:border-box}html,body{margin:0;padding:0;background:transparent;color:$hex}
        body{font-family:system-ui,sans-serif;font-size:${size}px;line-height:${leading}px;letter-spacing:0}
        #content{width:100%;overflow-wrap:break-word;padding:2px 0}
        .prose{white-space:pre-wrap}.formula{display:inline-block;vertical-align:middle;max-width:100%;overflow-x:auto;overflow-y:hidden;padding:4px 1px;line-height:normal}
        .display{display:block;margin:10px 0;padding:6px 2px;text-align:left}
        .katex{font-size:1.06em}.katex-display{margin:0;text-align:left}.katex-display>.katex{text-align:left}
        .math-error{font-family:monospace;white-space:pre-wrap;overflow-wrap:anywhere;font-size:.95em}
        pre{white-space:pre-wrap;font-size:.9em}p{margin:0 0 10px}p:last-child{margin-bottom:0}
        </style><script src="https://question.local/katex.min.js"></script></head>
        <body><div id="content">$body</div><script>
        (function(){
          var root=document.getElementById('content'), populated=root.childNodes.length>0;
          function report(){if(populated&&window.MathLayout) MathLayout.measured(Math.ceil(root.getBoundingClientRect().height));}
          window.renderQuestion=function(content){
          try{
            if(!window.katex) throw new Error('offline renderer unavailable');
            if(typeof content==='string'){root.innerHTML=content;populated=true;}
            var nodes=root.querySelectorAll('[data-math]');
            for(var i=0;i<nodes.length;i++){
              var node=nodes[i], source=node.textContent;
              try{katex.render(source,node,{displayMode:node.getAttribute('data-math')==='display',throwOnError:true,trust:false,strict:'ignore',maxExpand:200,maxSize:20,output:'htmlAndMathml'});}
              catch(e){node.textContent=source;node.className+=' math-error';}
            }
            report();
            if(document.fonts&&document.fonts.ready)document.fonts.ready.then(report);
          }catch(e){if(window.MathLayout)MathLayout.failed();}
          };
          if(populated)window.renderQuestion();
          if(window.ResizeObserver)new ResizeObserver(report).observe(root);
          window.addEventListener('resize',report);
          setTimeout(report,100);setTimeout(report,500);
        })();
        </script></body></html>
    """.trimIndent()
}

private fun updateMathContent(webView: WebView, html: String) {
    // JSONObject.quote turns the HTML into a quoted JavaScript string literal. U+2028 and U+2029
    // are escaped as well because older JavaScript treats them as line breaks, which would break
    // the literal.
    val literal = JSONObject.quote(html).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
    // The guard makes a call that reaches the page before its script has run do nothing;
    // onPageFinished pushes the content again once the shell has loaded.
    webView.evaluateJavascript("if(window.renderQuestion)window.renderQuestion($literal);", null)
}

/**
 * The html is put into the page as-is through innerHTML, with elements marked data-math rendered
 * as formulas. The fallback is shown as plain text while the page is not ready and for good after
 * a failure.
 */
@Composable
fun OfflineMathText(html: String, fallback: String, style: TextStyle, modifier: Modifier = Modifier, onTap: (() -> Unit)? = null, onLongPress: (() -> Unit)? = null) {
    // The touch listeners are set up once in the factory, so they read these holders to call the
    // newest callbacks.
    val currentTap by rememberUpdatedState(onTap)
    val currentLongPress by rememberUpdatedState(onLongPress)
    val density = LocalDensity.current
    val color = if (style.color != Color.Unspecified) style.color else LocalContentColor.current
    // The size in dp is used as CSS px. Without a font size it is 16 times the font scale, for
    // example 16 × 1.3 = 20.8.
    val size = if (style.fontSize.isSpecified) with(density) { style.fontSize.toDp().value } else 16f * density.fontScale
    // Without a line height the leading defaults to 1.7 times the size, for example 16 × 1.7 =
    // 27.2.
    val leading = if (style.lineHeight.isSpecified) with(density) { style.lineHeight.toDp().value } else size * 1.7f
    // The shell has an empty body, so the page waits for renderQuestion; it depends only on style,
    // and content arrives separately.
    val document = remember(size, leading, color) { mathHtmlDocument("", size, leading, color.toArgb()) }
    val styleKey = "$size:$leading:${color.toArgb()}"
    // The height is in dp, matching the CSS pixels the page reports, and stays at 1 until the
    // first valid report.
    var height by remember { mutableStateOf(1) }
    var ready by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Alpha 0 keeps the WebView laid out and measurable but invisible while the fallback Text
    // underneath shows.
    val boxModifier = Modifier.fillMaxWidth().height(height.dp).alpha(if (ready) 1f else 0f)
    Box(modifier.fillMaxWidth()) {
        // Once failed is set, the AndroidView leaves composition, so onRelease destroys the
        // WebView.
        if (!ready || failed) Text(fallback, modifier = Modifier.fillMaxWidth(), style = style)
        if (!failed) {
            val factory = { context: Context ->
                WebView(context).apply {
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    settings.apply {
                        javaScriptEnabled = true
                        allowFileAccess = false
                        allowContentAccess = false
                        blockNetworkLoads = true
                        domStorageEnabled = false
                        // A text zoom of 100 stops the WebView from scaling text again, since the
                        // font scale is already in size.
                        textZoom = 100
                        builtInZoomControls = false
                    }
                    webViewClient = object : WebViewClient() {
                        // Returning true cancels every navigation away from the loaded shell.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

                        // Only the bundled KaTeX script, stylesheet and fonts are served; every other request gets an empty reply.
                        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                            val path = request.url.path.orEmpty().removePrefix("/")
                            if (request.url.host == "question.local" &&
                                (path == "katex.min.js" || path == "katex.min.css" || Regex("fonts/KaTeX_[A-Za-z0-9_-]+\\.(woff2|woff|ttf)").matches(path))
                            ) {
                                val type = when {
                                    path.endsWith(".js") -> "application/javascript"
                                    path.endsWith(".css") -> "text/css"
                                    else -> "font/woff2"
                                }
                                // An asset that cannot be opened falls through to the empty reply
                                // below.
                                runCatching { context.assets.open("render/math/$path") }.getOrNull()?.let {
                                    return WebResourceResponse(type, "UTF-8", it)
                                }
                            }
                            // A non-null empty response keeps the WebView from loading the request
                            // itself, which it would do if null were returned.
                            return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
                        }

                        // This pushes whatever html the tag holds at this moment, which may be
                        // newer than when the load began, and stamps the time used for throttling.
                        override fun onPageFinished(view: WebView, url: String) {
                            (view.tag as? MathPageContent)?.let { content ->
                                content.lastRenderAt = SystemClock.uptimeMillis()
                                updateMathContent(view, content.html)
                            }
                        }
                    }
                    // Bridge callbacks run off the UI thread, so post moves the state writes onto
                    // it. Heights outside 1 to 1,000,000 are ignored, and ready is set only by a
                    // valid height.
                    addJavascriptInterface(
                        MathLayoutBridge(
                            { value: Int -> post { if (value in 1..1_000_000) { height = ceil(value.toDouble()).toInt(); ready = true } } },
                            { post { failed = true } }
                        ),
                        "MathLayout"
                    )
                    // This flag is shared by the two listeners below and reset on every
                    // touch-down.
                    var longPressHandled = false
                    setOnLongClickListener {
                        val longPressAction = currentLongPress
                        if (longPressAction != null) {
                            longPressHandled = true
                            longPressAction()
                            return@setOnLongClickListener true
                        }
                        // Returning false leaves the WebView's own long-press handling in place
                        // when no callback is given.
                        false
                    }
                    // Mostly horizontal drags stop the parent from intercepting; a release close to the
                    // touch-down point counts as a tap. The event is never consumed.
                    var downX = 0f
                    var downY = 0f
                    setOnTouchListener { view, event ->
                        when (event.actionMasked) {
                            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; longPressHandled = false }
                            // For example, dx 20 and dy 10 give 20 > 18, so the parent may not
                            // intercept. With dx 15 and dy 10, 15 > 18 is false, so the parent can
                            // still take a vertical scroll.
                            MotionEvent.ACTION_MOVE -> view.parent.requestDisallowInterceptTouchEvent(abs(event.x - downX) > abs(event.y - downY) + 8f)
                            MotionEvent.ACTION_UP -> {
                                // The 12 is in raw pixels, since MotionEvent coordinates are
                                // pixels.
                                val intentionalTap = abs(event.x - downX) < 12f && abs(event.y - downY) < 12f
                                if (intentionalTap) {
                                    view.parent.requestDisallowInterceptTouchEvent(false)
                                    // A gesture already taken by the long press is not also a tap.
                                    if (!longPressHandled) currentTap?.invoke()
                                }
                            }
                        }
                        false
                    }
                }
            }
            // A new style reloads the page; new content alone is pushed into it at most once per 100 ms.
            val update = remember(styleKey, html, document) { { webView: WebView ->
                val current = webView.tag as? MathPageContent
                // A fresh view has no tag, so the first update always loads the shell.
                if (current?.styleKey != styleKey) {
                    webView.tag = MathPageContent(styleKey, html)
                    // With a base URL on question.local, the shell's absolute links reach the
                    // interceptor and fall inside the Content-Security-Policy sources.
                    webView.loadDataWithBaseURL("https://question.local/", document, "text/html", "UTF-8", null)
                } else if (current.html != html) {
                    current.html = html
                    // Only one push is pending at a time. Later changes inside the window only
                    // overwrite current.html, so the pending push sends the newest content.
                    if (!current.scheduled) {
                        current.scheduled = true
                        // For example, a last render at 1000 ms and a change at 1030 ms give a 70
                        // ms delay; a change at 1200 ms gives 0.
                        val elapsed = SystemClock.uptimeMillis() - current.lastRenderAt
                        // The identity check skips the push if a reload has replaced the tag or
                        // release has cleared it.
                        webView.postDelayed({ current.scheduled = false; if (webView.tag === current) { current.lastRenderAt = SystemClock.uptimeMillis(); updateMathContent(webView, current.html) } }, (100 - elapsed).coerceAtLeast(0))
                    }
                }
            } }
            AndroidView(
                factory = factory,
                modifier = boxModifier,
                onRelease = { webView -> webView.tag = null; webView.stopLoading(); webView.removeJavascriptInterface("MathLayout"); webView.destroy() },
                update = update
            )
        }
    }
}
