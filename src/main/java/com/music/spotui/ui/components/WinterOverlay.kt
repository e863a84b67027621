/*
 * Draws a winter decoration with snowflakes falling across a top band and pulsing frost cracks
 * along a bottom band. A single looping value t, running from 0 to 1 every 14 seconds, drives both
 * canvases. Each flake turns t into a fall progress using its own speed and phase, and the frost
 * glow follows a sine of t. Flake parameters and crack paths are built once inside remember with
 * fixed seeds, so only t changes between frames. frostCracks and the recursive grow produce the
 * cracks in normalized 0..1 coordinates, which are scaled to the canvas size on every draw.
 */
package com.music.spotui.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** True in December, January and February, in the device's default time zone. */
fun isWinter(): Boolean =
    when (Calendar.getInstance().get(Calendar.MONTH)) {
        Calendar.DECEMBER, Calendar.JANUARY, Calendar.FEBRUARY -> true
        else -> false
    }

/** Nevada suave (cristales de nieve) cayendo + escarcha con cracks animados. */
@Composable
fun WinterOverlay() {
    val infinite = rememberInfiniteTransition(label = "winter")
    val t by infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(14000, easing = LinearEasing)),
        label = "winter"
    )
    // A fixed seed yields the same 60 flakes each time the composable enters composition, so the
    // layout never reshuffles.
    val flakes = remember {
        val rnd = Random(2026)
        List(60) {
            Flake(
                x = rnd.nextFloat(),
                // Whole falls per 14 s loop (one or two), so each flake is back where it began
                // when t wraps from 1 to 0 and never jumps.
                speed = (1 + rnd.nextInt(2)).toFloat(), // caen los cristales
                phase = rnd.nextFloat(),
                radius = 1.2f + rnd.nextFloat() * 2.4f,
                sway = 6f + rnd.nextFloat() * 14f
            )
        }
    }
    // Rutas fractales ramificadas por crack, con una semilla fija.
    val cracks = remember { frostCracks(Random(17)) }

    Box(Modifier.fillMaxSize()) {
        // ── Nieve cayendo (parte de arriba) ──
        Canvas(
            Modifier.fillMaxWidth().height(240.dp).align(Alignment.TopCenter)
        ) {
            for (fl in flakes) {
                // For example, t=0.3, speed 2 and phase 0.9 give 0.6+0.9=1.5, so progress is 0.5
                // and the flake sits at mid-height; the modulo wraps it back to the top.
                val progress = ((t * fl.speed) + fl.phase) % 1f
                val y = size.height * progress
                // The sway completes three sine cycles per fall and moves up to ±sway pixels
                // around the flake's base column.
                val x = fl.x * size.width +
                    sin((progress * 3f + fl.phase) * 2.0 * PI).toFloat() * fl.sway
                // Opacity falls linearly from 0.85 at the top to 0 at the bottom, so a flake is
                // invisible when it wraps.
                val fade = (1f - progress) * 0.85f
                val c = Offset(x, y)
                val r = fl.radius.dp.toPx()
                // Radii run from 1.2 to 3.6 dp, so about the top third (above 2.8) are drawn as
                // stars and the rest as dots at half radius.
                if (fl.radius > 2.8f) {
                    // Copo: 3 ejes (estrella de 6 puntas), girando mientras cae.
                    for (i in 0 until 3) {
                        // Three diameters 60 degrees apart make six points, and adding 2*progress
                        // radians turns the star about 115 degrees over one fall.
                        val ang = PI.toFloat() * i / 3f + 2f * progress
                        val dx = cos(ang) * r
                        val dy = sin(ang) * r
                        drawLine(
                            Color.White.copy(alpha = fade),
                            c - Offset(dx, dy), c + Offset(dx, dy),
                            strokeWidth = r * 0.28f, cap = StrokeCap.Round
                        )
                    }
                } else {
                    drawCircle(Color.White.copy(alpha = fade), r / 2f, c)
                }
            }
        }

        // ── Escarcha animada (parte inferior) ──
        Canvas(
            Modifier.fillMaxWidth().height(110.dp).align(Alignment.BottomCenter)
        ) {
            // Capa fría de fondo, muy sutil.
            drawRect(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color(0x22CFEFFF),
                        Color(0x40E6F7FF)
                    )
                )
            )
            // Vibración sutil: toda la escarcha respira al mismo ritmo.
            val glowPulse = 0.75f + 0.25f * sin(t * 2.0 * PI).toFloat()

            // Cada traza: silueta ancha tenue + línea fina brillante (glow frío).
            for (path in cracks) {
                // A new Path is built for every crack on every frame, mapping its normalized
                // points to pixels.
                val ap = Path()
                path.forEachIndexed { i, pt ->
                    val px = pt.first * size.width
                    // Y is flipped so that height 0 lands on the bottom edge; for example, 0.3 on
                    // the 110dp canvas sits 33dp above the bottom.
                    val py = size.height - pt.second * size.height
                    if (i == 0) ap.moveTo(px, py) else ap.lineTo(px, py)
                }
                // The wide faint stroke is drawn first so the thin bright line stays on top;
                // glowPulse ranges from 0.5 to 1.0 and scales both alphas together.
                drawPath(
                    ap, Color(0xFFBFEAFF).copy(alpha = 0.10f * glowPulse),
                    style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
                drawPath(
                    ap, Color(0xFFEAF8FF).copy(alpha = 0.50f * glowPulse),
                    style = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
        }
    }
}

/** Escarcha fractal: desde el borde inferior crecen varios trazos quebrados,
 *  y cada trazo puede ramificarse, como escarcha sobre vidrio.
 *  Coordenadas normalizadas (0..1), independientes del tamaño. */
private fun frostCracks(rnd: Random): List<List<Pair<Float, Float>>> {
    val out = mutableListOf<List<Pair<Float, Float>>>()
    // Each base gets up to ±0.03 of jitter, a start angle within ±0.3 rad of straight up, 8 to 12
    // segments, and a segment length from 0.055 to 0.085.
    val bottoms = listOf(0.04f, 0.20f, 0.37f, 0.58f, 0.74f, 0.93f)
    for (bx in bottoms) {
        grow(
            out, rnd, sx = bx + (rnd.nextFloat() - 0.5f) * 0.06f, sy = 0f,
            angle = (PI / 2.0).toFloat() + (rnd.nextFloat() - 0.5f) * 0.6f,
            segs = 8 + rnd.nextInt(5), seg = 0.055f + rnd.nextFloat() * 0.03f,
            branchChance = 0.35f
        )
    }
    return out
}

/**
 * Walks a jagged polyline from (sx, sy) and appends it to out after its last segment, so any
 * branches appear in out before their parent. A branch starts ±0.8 rad off the current heading,
 * with half the segments and 70% of the segment length. Because branches receive branchChance 0,
 * recursion stops at one level.
 */
private fun grow(
    out: MutableList<List<Pair<Float, Float>>>, rnd: Random,
    sx: Float, sy: Float, angle: Float, segs: Int,
    seg: Float, branchChance: Float
) {
    var x = sx; var y = sy; var a = angle
    val pts = mutableListOf(x to y)
    for (i in 0 until segs) {
        a += (rnd.nextFloat() - 0.5f) * 1.3f           // giro quebrado
        // The horizontal step is scaled by 0.55, which keeps the cracks mostly vertical.
        x += cos(a) * seg * 0.55f                      // avanza hacia arriba-dentro
        y += sin(a) * seg
        pts.add(x to y)
        // Branch recursion draws from the same rnd, so the whole pattern depends on the exact
        // order of random calls, and reordering them changes every crack.
        if (rnd.nextFloat() < branchChance) {          // ramificación fractal
            grow(out, rnd, x, y, a + (if (rnd.nextBoolean()) 0.8f else -0.8f),
                 segs = segs / 2, seg = seg * 0.7f, branchChance = 0f)
        }
    }
    out.add(pts)
}
