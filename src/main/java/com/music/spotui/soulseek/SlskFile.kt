package com.music.spotui.soulseek

/** One file a peer offers in a search reply, with the peer's upload state. */
data class SlskFile(
    val username: String,
    /** Full path as the peer shares it, with backslash or slash separators. */
    val filename: String,
    val size: Long,
    /** kbps, 0 when the peer does not report it. */
    val bitRate: Int?,
    val durationSec: Int,
    val vbr: Int,
    val bitDepth: Int,
    val slotsFree: Boolean = false,
    val speed: Int = 0,
    val queueLength: Long = 0L,
) {
    /** The file name without its folders. */
    val displayName: String get() = filename.substringAfterLast('\\').substringAfterLast('/')

    val isFlac: Boolean get() = displayName.endsWith(".flac", ignoreCase = true)
}
