package com.music.spotui.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Renders the overlay over black, headless, and writes the frames to target/winter. */
class WinterOverlayTest {
    private val w = 360
    private val h = 800

    private fun BufferedImage.count(rows: IntRange, what: (r: Int, g: Int, b: Int) -> Boolean) =
        rows.sumOf { y -> (0 until w).count { x -> getRGB(x, y).let { what(it shr 16 and 255, it shr 8 and 255, it and 255) } } }

    private fun BufferedImage.band(rows: IntRange) = rows.map { y -> (0 until w).map { getRGB(it, y) } }

    @Test
    fun flakesFallInTheTopBandAndFrostPulsesInTheBottomBand() {
        val out = File("target/winter").apply { mkdirs() }
        val scene = ImageComposeScene(w, h, Density(1f)) {
            Box(Modifier.fillMaxSize().background(Color.Black)) { WinterOverlay() }
        }
        val frames = listOf(0L, 1_000L, 2_000L, 3_500L, 13_999L, 14_000L).map { ms ->
            val png = scene.render(ms * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes
            File(out, "frame-${ms}ms.png").writeBytes(png)
            ImageIO.read(png.inputStream())
        }
        scene.close()
        val snow = 0 until 240
        // Where the 14 s loop restarts, each flake goes on from where it was: none jumps elsewhere.
        val (end, restart) = frames.takeLast(2)
        val jumped = snow.sumOf { y ->
            (0 until w).count { x -> abs((end.getRGB(x, y) and 255) - (restart.getRGB(x, y) and 255)) > 64 }
        }
        assertEquals(0, jumped)
        val middle = 250 until 600 // crack branches may climb a little above the frost band
        val frost = h - 110 until h
        for (f in frames) {
            assertTrue(f.count(snow) { r, g, b -> r > 150 && r == g && g == b } > 20)
            assertEquals(0, f.count(middle) { r, g, b -> r + g + b > 0 })
            // The glow tints the whole bottom edge; the cracks are brighter, blue-white lines.
            assertEquals(w, f.count(h - 1 until h) { r, g, b -> b > r && b > 20 })
            assertTrue(f.count(frost) { r, g, b -> b > 90 && b > r } > 200)
        }
        for (i in 1 until 4) assertNotEquals(frames[i - 1].band(snow), frames[i].band(snow))
    }
}
