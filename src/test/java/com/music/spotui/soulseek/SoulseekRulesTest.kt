package com.music.spotui.soulseek

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SoulseekRulesTest {
    private fun file(name: String, secs: Int = 200, bitRate: Int = 0, size: Long = 1000, free: Boolean = false) =
        SlskFile("u", "@@music\\A B\\$name", size, bitRate, secs, 0, 16, slotsFree = free)

    @Test
    fun rankedFiltersThenOrders() {
        val near = file("A B - Song.flac", secs = 204)
        val exact = file("A B - Song.flac", secs = 200)
        val big = file("A B - Song.flac", secs = 203, size = 30_000_000)
        val free = file("A B - Song.flac", secs = 202, free = true)
        val files = listOf(
            near, file("A B - Song.flac", secs = 206), file("A B - Song.mp3"), file("song (live).flac"),
            file("A B - Song.flac", size = 0), free, big, exact,
        )
        assertEquals(listOf(exact, big, free, near), SoulseekSource.ranked(files, "Song", "A B, C", 200))
        val live = file("A B - Song (Live).flac")
        assertEquals(listOf(live), SoulseekSource.ranked(listOf(live), "Song (Live)", "A B", 200))
        assertEquals(emptyList<SlskFile>(), SoulseekSource.ranked(files, "(Intro)", "", 200))
        assertEquals(6, SoulseekSource.ranked(files + file("A B - Song.flac", secs = 0), "Song", "A B", 0).size)
    }

    @Test
    fun baseTitleAndWildcards() {
        assertEquals("Blue", SoulseekSource.baseTitle("Blue (Da Ba Dee) - 2011 Remaster"))
        assertEquals("Song", SoulseekSource.baseTitle("Song [Live]"))
        assertEquals("(Intro)", SoulseekSource.baseTitle("(Intro)"))
        assertEquals("DJ *lafur *rnalds", SoulseekSource.wildcardWords("DJ Olafur Arnalds"))
    }

    @Test
    fun flacLengthReadsStreamInfoAfterAnyId3Tag() {
        val flac = flacHead(seconds = 200)
        assertEquals(200, SoulseekSource.flacLengthSec(flac))
        val tag = byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 4, 0, 0x10, 0, 0, 2, 1)
        assertEquals(200, SoulseekSource.flacLengthSec(tag + ByteArray(257 + 10) + flac))
        assertNull(SoulseekSource.flacLengthSec(tag + ByteArray(257) + flac))
        assertNull(SoulseekSource.flacLengthSec(flac.copyOf(41)))
        assertNull(SoulseekSource.flacLengthSec(byteArrayOf('O'.code.toByte()) + flac.copyOfRange(1, 42)))
    }

    companion object {
        /** "fLaC", a last-block STREAMINFO header and STREAMINFO for 44.1 kHz stereo 16-bit. */
        fun flacHead(seconds: Int, rate: Int = 44100): ByteArray {
            val samples = seconds.toLong() * rate
            val h = ByteArray(42)
            "fLaC".toByteArray().copyInto(h)
            h[4] = 0x80.toByte(); h[7] = 34
            h[18] = (rate shr 12).toByte(); h[19] = (rate shr 4).toByte()
            h[20] = (((rate and 0x0F) shl 4) or (1 shl 1)).toByte() // 2 channels, bps high bit 0
            h[21] = ((15 shl 4) or ((samples shr 32).toInt() and 0x0F)).toByte() // bps low bits 1111: 16-bit
            for (i in 0..3) h[22 + i] = (samples shr (24 - 8 * i)).toByte()
            return h
        }
    }
}
