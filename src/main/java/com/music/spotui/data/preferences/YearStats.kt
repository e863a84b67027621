/*
 * Holds one year's recorded listening as read back from preferences. It adds a lookup that matches
 * a song on its title and first listed artist.
 */
package com.music.spotui.data.preferences

/** A year of listening history as recorded. */
data class YearStats(
    val year: Int,
    /** First listen recorded this year. */
    val firstPlay: YearSong?,
    /** Milliseconds listened this year. */
    val listenedMs: Long,
    /** Songs ordered by plays desc. */
    val songs: List<YearSong>,
    /** Artist play counts. */
    val artistPlays: Map<String, Int>,
) {
    /** Finds a song by title and primary artist, ignoring case. */
    fun song(title: String, artist: String) = songs.firstOrNull {
        // Only the text before the first comma of each artist string is compared, so "A, B"
        // matches "A". An artist string with no comma is compared whole.
        it.title.equals(title, true) && it.artist.substringBefore(",").trim()
            .equals(artist.substringBefore(",").trim(), true)
    }
}
