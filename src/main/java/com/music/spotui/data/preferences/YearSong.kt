package com.music.spotui.data.preferences

/** A song's aggregated listens within the tracked year. */
data class YearSong(
    val title: String,
    val artist: String,
    val image: String,
    val plays: Int,
    val firstTs: Long,
    /** 0-11 month with most plays, -1 if none. */
    val topMonth: Int,
)
