/*
 * Renders a study card that turns in place to move from one content slot to the next, with a
 * tinted glass look. KnowledgeFlipCard keeps a front slot (`shown`) and, during a turn, a back
 * slot (`staged`): a tap calls `onTurn`, stores its result as `staged`, then animates `rotation`
 * from 0° to 180°. The front face is visible below 90° and the back face from 90° on. When the
 * animation ends, the staged slot and hue become the front and the rotation snaps back to 0°. Each
 * face is drawn by KnowledgeCardFace with colours from cardTint, a bitmap-blurred shadow from
 * cardSoftShadow and edge highlights from cardGlassEdge.
 */
package com.quadabex.study.ui.components

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.quadabex.study.learning.ContentSlot
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.LocalReduceMotion
import com.quadabex.study.ui.theme.TextSizes
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Steps 60°–300° around the hue wheel, so consecutive cards differ clearly.
internal fun nextCardHue(previous: Float): Float =
    (previous + 60f + Random.nextFloat() * 240f) % 360f

// ─── The card ─────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun KnowledgeFlipCard(
    slot: ContentSlot,
    onTurn: suspend () -> ContentSlot,
    onReport: () -> Unit,
    modifier: Modifier = Modifier,
    canAdvance: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    val reduceMotion = LocalReduceMotion.current
    // 0° (front) → 90° (edge) → 180° (back) during a turn.
    val rotation = remember(slot.owner, slot.index) { Animatable(0f) }
    // Face opacity; dips briefly during a turn.
    val flash = remember(slot.owner, slot.index) { Animatable(1f) }
    // Read through rememberUpdatedState so the coroutine started by a click calls the newest
    // onTurn passed in by the caller, not the one captured when the click lambda was built.
    val latestTurn by rememberUpdatedState(onTurn)
    // `shown` is the slot on the front face and `staged` the incoming slot on the back face during
    // a turn; both, like the other turn state, are reset when slot.owner or slot.index changes.
    var shown by remember(slot.owner, slot.index) { mutableStateOf(slot) }
    var staged by remember(slot.owner, slot.index) { mutableStateOf(slot) }
    // While true, `running` disables clicks, keeps the back face composed and holds back syncing
    // `shown` to the incoming `slot` parameter.
    var running by remember(slot.owner, slot.index) { mutableStateOf(false) }
    var menuOpen by remember(slot.owner, slot.index) { mutableStateOf(false) }

    // Saveable so the current hue and the card id it belongs to survive recreation; a new hue is
    // only picked when the card id changes.
    var paletteCardId by rememberSaveable(slot.owner, slot.index) { mutableStateOf(slot.card.id) }
    var displayedHue by rememberSaveable(slot.owner, slot.index) {
        mutableFloatStateOf(Random.nextFloat() * 360f)
    }
    // Hue of the back face, only meaningful while a turn runs; it is copied into displayedHue when
    // the turn ends.
    var stagedHue by remember(slot.owner, slot.index) { mutableFloatStateOf(displayedHue) }
    LaunchedEffect(slot, running) {
        if (!running && paletteCardId != slot.card.id) {
            displayedHue = nextCardHue(displayedHue)
            paletteCardId = slot.card.id
        }
        if (!running) {
            shown = slot
        }
    }

    // True only mid-turn past the edge; keyed on `rotation` so the derived state is rebuilt when
    // the Animatable is recreated for a new owner or index.
    val showBack by remember(rotation) { derivedStateOf { running && rotation.value >= 90f } }
    // Dark styling follows the theme's surface luminance, not a system setting.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val density = LocalDensity.current
    // Stem font — one style for measure and render. Fixed line height makes the
    // stem block's measured height equal its rendered height, so the stage is
    // stable across every item.
    val stemStyle = MaterialTheme.typography.bodyMedium.copy(
        fontSize = TextSizes.learningCard,
        lineHeight = TextSizes.learningCardLine,
        letterSpacing = TextSizes.learningCard * 0,
    )
    val textMeasurer = rememberTextMeasurer()

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Stage height from the measured height of a full stem (40 wide glyphs),
        // not from the container height. learningCardHeight is a floor.
        val stagePadding = Dimens.s4 * 2
        // Measures 40 repeated wide glyphs at the inner width. coerceAtLeast(1) keeps the width
        // constraint valid when the container is narrower than the padding.
        val stemHeight = with(density) {
            val stemResult = textMeasurer.measure(
                text = "国".repeat(40),
                style = stemStyle,
                constraints = Constraints(maxWidth = (maxWidth - stagePadding).roundToPx().coerceAtLeast(1)),
            )
            stemResult.size.height.toDp()
        }
        // Stage height is the stem height plus vertical padding, the header row's minimum height
        // (learningCardIcon) and the Column's s2 spacing, but never below learningCardHeight. This
        // mirrors KnowledgeCardFace's layout, so the height does not change between items.
        val stage = maxOf(
            Dimens.learningCardHeight,
            stemHeight + stagePadding + Dimens.learningCardIcon + Dimens.s2,
        )
        val cardFrame = Modifier
            .fillMaxWidth()
            .height(stage)
        val interactionSource = remember { MutableInteractionSource() }

        // The first label applies while the question side is in front, the second when the answer
        // is in front and canAdvance is true, and the third otherwise.
        val actionLabel = when {
            !shown.answerShown -> "查看答案"
            canAdvance -> "下一条小知识"
            else -> "暂无下一条"
        }

        Box(
            modifier = cardFrame
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = !running,
                    onClickLabel = actionLabel,
                    role = Role.Button,
                    onLongClickLabel = "内容反馈",
                    onLongClick = { menuOpen = true },
                    onClick = {
                        if (shown.answerShown && !canAdvance) {
                            // An answered card with nothing to advance to ignores taps, so no turn
                            // starts and running stays false.
                            return@combinedClickable
                        }
                        running = true
                        scope.launch {
                            // Suspends until the caller supplies the next slot; clicks stay
                            // disabled in the meantime because running is already true.
                            val incoming = latestTurn()
                            staged = incoming
                            // Same card id (for example, revealing the answer of the current card)
                            // keeps the hue, and a different card gets a new one.
                            stagedHue = if (incoming.card.id == shown.card.id) {
                                displayedHue
                            } else {
                                nextCardHue(displayedHue)
                            }
                            // Reduced motion: fade out over 250 ms, snap to 180° while invisible
                            // (which flips showBack so the staged face is the visible one), then
                            // fade in over 250 ms. Both rotation providers return 0 in this mode,
                            // so neither face tilts.
                            if (reduceMotion) {
                                // No simulated 3D rotation. Fade / crossfade instead.
                                flash.animateTo(0f, tween(250, easing = FastOutSlowInEasing))
                                rotation.snapTo(180f)
                                flash.animateTo(1f, tween(250, easing = FastOutSlowInEasing))
                            } else {
                                // coroutineScope waits for both animations. The opacity dip to
                                // 0.88 takes 155 ms, then holds 100 ms and recovers in 110 ms (365
                                // ms in all), all within the 490 ms rotation.
                                coroutineScope {
                                    launch {
                                        flash.animateTo(0.88f, tween(155, easing = FastOutSlowInEasing))
                                        flash.animateTo(1f, tween(110, delayMillis = 100))
                                    }
                                    rotation.animateTo(180f, tween(490, easing = FastOutSlowInEasing))
                                }
                            }
                            // Commits hue, slot and palette id before snapping the rotation to 0
                            // and clearing running. When the back face disappears, the front face
                            // already shows the incoming slot unrotated, and the LaunchedEffect
                            // finds paletteCardId matching.
                            displayedHue = stagedHue
                            shown = incoming
                            paletteCardId = incoming.card.id
                            rotation.snapTo(0f)
                            running = false
                        }
                    },
                )
                .testTag("knowledge-card-${slot.index}")
                .semantics {
                    // Reads showBack so the state description follows whichever face is visible
                    // mid-turn.
                    val visibleSlot = if (showBack) staged else shown
                    stateDescription = if (visibleSlot.answerShown) "答案" else "问题"
                },
        ) {
            // Front face rotates 0°→180° during a turn but is hidden from 90° on; at rest its
            // angle is 0.
            KnowledgeCardFace(
                slot = shown,
                hue = displayedHue,
                dark = dark,
                stemStyle = stemStyle,
                visible = !showBack,
                rotationProvider = { if (reduceMotion || !running) 0f else rotation.value },
                flashProvider = { flash.value },
            )
            // Back face exists only during a turn. Its angle is rotation − 180, running −180°→0°:
            // at rotation 135 the front sits at 135° (hidden) and the back at −45°, ending
            // face-on.
            if (running) {
                KnowledgeCardFace(
                    slot = staged,
                    hue = stagedHue,
                    dark = dark,
                    stemStyle = stemStyle,
                    visible = showBack,
                    rotationProvider = { if (reduceMotion) 0f else rotation.value - 180f },
                    flashProvider = { flash.value },
                )
            }

            // Opened by a long press on the card; choosing the item closes the menu before calling
            // onReport.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { Text("内容反馈") },
                    onClick = {
                        menuOpen = false
                        onReport()
                    },
                )
            }
        }
    }
}

/**
 * In light mode the question face is lighter (top 0.84, bottom 0.97 lightness) than the answer
 * face (0.75, 0.92). In dark mode the answer face is the lighter one. For example, hue 200 on a
 * light question gives top hsl(200, 0.44, 0.84). Ink is near-white in dark mode and dark (0.29
 * lightness) otherwise.
 */
private fun cardTint(hue: Float, answer: Boolean, dark: Boolean): CardTint {
    val sat = if (dark) 0.35f else 0.44f
    val topL = if (dark) {
        if (answer) 0.80f else 0.70f
    } else {
        if (answer) 0.75f else 0.84f
    }
    val bottomL = if (dark) {
        if (answer) 0.97f else 0.90f
    } else {
        if (answer) 0.92f else 0.97f
    }
    return CardTint(
        top = Color.hsl(hue, sat, topL),
        bottom = Color.hsl(hue, sat, bottomL),
        ink = Color.hsl(hue, 0.28f, if (dark) 0.95f else 0.29f),
    )
}

@Composable
private fun KnowledgeCardFace(
    slot: ContentSlot,
    hue: Float,
    dark: Boolean,
    stemStyle: TextStyle,
    visible: Boolean,
    rotationProvider: () -> Float,
    flashProvider: () -> Float,
) {
    val phase = slot.answerShown
    // `phase` is the key so the tint is recomputed when the face switches between question and
    // answer.
    val tint = remember(hue, phase, dark) { cardTint(hue, slot.answerShown, dark) }
    val shape = remember { RoundedCornerShape(Dimens.learningCardRadius) }
    // Translucent gradient: alpha 0.32→0.38 on dark, 0.84→0.66 on light.
    val background = remember(tint, dark) {
        Brush.verticalGradient(
            listOf(
                tint.top.copy(alpha = if (dark) 0.32f else 0.84f),
                tint.bottom.copy(alpha = if (dark) 0.38f else 0.66f),
            ),
        )
    }
    val faceModifier = Modifier
        .fillMaxSize()
        .graphicsLayer {
            // tilt = |sin(angle)|, 0 at rest and 1 edge-on at 90°. At 30° tilt is 0.5, giving a
            // 1.5 dp lift and a −0.75° X tip.
            val tilt = abs(sin(Math.toRadians(rotationProvider().toDouble())).toFloat())
            rotationY = rotationProvider()
            // Camera distance scales with card width, so the perspective looks alike on narrow and
            // wide cards.
            cameraDistance = size.width * 3.5f
            translationY = -3.dp.toPx() * tilt
            rotationX = tilt * -1.5f
            // The hidden face stays composed but draws at alpha 0; the visible face takes the
            // flash opacity.
            alpha = if (visible) flashProvider() else 0f
            // ModulateAlpha applies the alpha to each draw call instead of rendering the layer
            // offscreen first.
            compositingStrategy = CompositingStrategy.ModulateAlpha
        }
        .then(
            if (!visible) {
                // The hidden face is removed from accessibility.
                Modifier.clearAndSetSemantics {}
            } else {
                Modifier
            },
        )
        .cardSoftShadow(dark)
        .clip(shape)
        .background(background)
        .cardGlassEdge(dark, angleProvider = rotationProvider)
        .padding(Dimens.s4)

    Column(
        modifier = faceModifier,
        verticalArrangement = Arrangement.spacedBy(Dimens.s2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Header row is at least learningCardIcon tall, the same value the stage height budgets
        // for.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Dimens.learningCardIcon),
            horizontalArrangement = Arrangement.spacedBy(Dimens.s1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (slot.answerShown) Icons.AutoMirrored.Outlined.Chat
                else Icons.AutoMirrored.Outlined.HelpOutline,
                contentDescription = if (slot.answerShown) "答案" else "问题",
                modifier = Modifier.size(Dimens.iconSm),
                tint = tint.ink,
            )
            Text(
                text = if (slot.answerShown) "答" else "问",
                color = tint.ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium
                    .copy(fontSize = TextSizes.note, letterSpacing = TextSizes.note * 0),
            )
        }
        // The stem fills the remaining height, centered.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the answer text once answerShown is true, otherwise the question; dark mode
            // uses the tint ink, light mode a fixed dark colour.
            StemText(
                text = if (slot.answerShown) slot.card.answer else slot.card.question,
                style = stemStyle.copy(
                    color = if (dark) tint.ink else Color(0xFF29383C),
                    fontWeight = if (slot.answerShown) FontWeight.Normal else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                ),
                // Same cap as the 40-glyph stem used to measure the stage.
                maxLines = 8,
            )
        }
    }
}

// ─── Glass edge ────────────────────────────────────────────────────────────────────────

// Software shadow: BlurMaskFilter on an offscreen bitmap (no hardware blur).

private fun Modifier.cardSoftShadow(dark: Boolean): Modifier = drawWithCache {
    // The inset grows the bitmap beyond the card on every side so the blur is not cut off; a 300
    // px wide card with a 20 px inset gets a 340 px bitmap.
    val inset = Dimens.learningCardShadowInset.toPx()
    val cornerPx = Dimens.learningCardRadius.toPx()
    val offscreenWidth = ceil(size.width + inset * 2).toInt().coerceAtLeast(1)
    val offscreenHeight = ceil(size.height + inset * 2).toInt().coerceAtLeast(1)
    // Allocated inside the drawWithCache block, so it is rebuilt when the cache is invalidated
    // (such as on a size change), not on every frame.
    val bitmap = Bitmap.createBitmap(offscreenWidth, offscreenHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Far shadow
    paint.color = android.graphics.Color.argb(if (dark) 25 else 10, 27, 38, 51)
    paint.maskFilter = BlurMaskFilter(Dimens.learningCardShadowFar.toPx(), BlurMaskFilter.Blur.NORMAL)
    canvas.drawRoundRect(
        inset,
        inset + 5.dp.toPx(),
        inset + size.width,
        size.height + inset + 5.dp.toPx(),
        cornerPx,
        cornerPx,
        paint,
    )
    // Near shadow
    paint.color = android.graphics.Color.argb(if (dark) 30 else 16, 27, 38, 51)
    paint.maskFilter = BlurMaskFilter(Dimens.learningCardShadowNear.toPx(), BlurMaskFilter.Blur.NORMAL)
    canvas.drawRoundRect(
        inset,
        inset + 2.dp.toPx(),
        inset + size.width,
        size.height + inset + 2.dp.toPx(),
        cornerPx,
        cornerPx,
        paint,
    )
    // Knock out the center so only the rim remains.
    paint.maskFilter = null
    // CLEAR erases the card-sized rectangle at zero offset, leaving only the rim that sticks out.
    // Without this, the shadow would show through the translucent card background.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    canvas.drawRoundRect(inset, inset, inset + size.width, inset + size.height, cornerPx, cornerPx, paint)

    val imageBitmap = bitmap.asImageBitmap()
    onDrawBehind {
        // Drawn at −inset so the bitmap's card rectangle lines up with the layout bounds.
        drawImage(imageBitmap, topLeft = Offset(-inset, -inset))
    }
}

private fun Modifier.cardGlassEdge(
    dark: Boolean,
    angleProvider: () -> Float,
): Modifier = drawWithCache {
    val cornerPx = Dimens.learningCardRadius.toPx()
    // No start is given, so the gradient runs diagonally from the top-left corner to the
    // bottom-right.
    val highlight = Brush.linearGradient(
        colors = listOf(
            Color.White.copy(alpha = if (dark) 0.22f else 0.88f),
            Color.White.copy(alpha = if (dark) 0.04f else 0.22f),
            Color.White.copy(alpha = if (dark) 0.10f else 0.55f),
        ),
        end = Offset(size.width, size.height),
    )
    val specularWidth = Dimens.learningCardHighlight.toPx()
    // The specular streak is a horizontal line centred on the card, 7 dp from the top and
    // learningCardHighlight wide.
    val specularStart = Offset(size.width / 2f - specularWidth / 2f, 7.dp.toPx())
    val specularEnd = Offset(size.width / 2f + specularWidth / 2f, specularStart.y)
    val specular = Brush.linearGradient(
        colors = listOf(
            Color.White.copy(alpha = 0.18f),
            Color.White.copy(alpha = 0.95f),
            Color.White.copy(alpha = 0.18f),
        ),
        start = specularStart,
        end = specularEnd,
    )
    // Two bottom bands, 5 dp and 3 dp tall, drawn over each other, so the bottom 3 dp gets both
    // alphas and the edge darkens toward the bottom.
    val shadowLayers = listOf(
        Pair(5.dp.toPx(), if (dark) 0.020f else 0.035f),
        Pair(3.dp.toPx(), if (dark) 0.035f else 0.065f),
    )
    onDrawWithContent {
        // Content is drawn first and the bands and highlights over it. SrcAtop paints only where
        // pixels already exist, keeping the highlights inside the card.
        drawContent()
        val height = size.height
        shadowLayers.forEach { (y, alpha) ->
            drawRoundRect(
                color = Color(0xFF29383C).copy(alpha = alpha),
                topLeft = Offset(0f, height - y),
                size = Size(size.width, y),
                cornerRadius = CornerRadius(cornerPx),
            )
        }
        drawRoundRect(
            brush = highlight,
            size = size,
            cornerRadius = CornerRadius(cornerPx),
            blendMode = BlendMode.SrcAtop,
        )
        // Glow fades as the face turns edge-on: 1 at rest, 0.5 at 30° (sin = 0.5), and clamped to
        // 0.15 near 90°.
        val flip = abs(sin(Math.toRadians(angleProvider().toDouble()))).toFloat()
        val glow = (1f - flip).coerceIn(0.15f, 1f)
        drawRect(
            brush = specular,
            topLeft = Offset(specularStart.x, specularStart.y),
            size = Size(specularEnd.x - specularStart.x, 1.dp.toPx()),
            alpha = glow,
            blendMode = BlendMode.SrcAtop,
        )
    }
}
