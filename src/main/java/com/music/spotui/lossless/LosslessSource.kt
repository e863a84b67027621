package com.music.spotui.lossless

/** Facts read from lossless audio files. */
object LosslessSource {
    /**
     * Length in seconds from the first 42 bytes of a FLAC file: "fLaC", the STREAMINFO block
     * header and STREAMINFO. Null when those bytes are not that, or hold no sample rate or
     * sample count.
     */
    fun flacDurationSec(head: ByteArray): Int? {
        if (head.size < 42 || String(head, 0, 4, Charsets.ISO_8859_1) != "fLaC") return null
        if (head[4].toInt() and 0x7F != 0) return null // the first block must be STREAMINFO
        fun u(i: Int) = head[i].toLong() and 0xFF
        // STREAMINFO starts at 8: sample rate is 20 bits at byte 18, the sample count the low 36
        // bits of bytes 21..25.
        val rate = (u(18) shl 12) or (u(19) shl 4) or (u(20) shr 4)
        val samples = ((u(21) and 0x0F) shl 32) or (u(22) shl 24) or (u(23) shl 16) or (u(24) shl 8) or u(25)
        if (rate == 0L || samples == 0L) return null
        return ((samples + rate / 2) / rate).toInt()
    }
}
