/*
 * Stand-in for the Spotify client library's album model, which is not served here: only the
 * members that this app reads.
 */
package com.metrolist.spotify.models

data class SpotifyAlbum(val releaseDate: String? = null)
