/*
 * Stand-in for the Spotify client library's artist model, which is not served here: only the
 * members that this app reads.
 */
package com.metrolist.spotify.models

data class SpotifyArtist(
    val id: String,
    val name: String,
    val genres: List<String> = emptyList(),
    val images: List<SpotifyImage> = emptyList(),
)
