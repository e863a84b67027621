/*
 * Stand-in for the Spotify client library's track model, which is not served here: only the
 * members that this app reads.
 */
package com.metrolist.spotify.models

data class SpotifyTrack(
    val popularity: Int? = null,
    val artists: List<SpotifyArtist> = emptyList(),
    val album: SpotifyAlbum? = null,
)
