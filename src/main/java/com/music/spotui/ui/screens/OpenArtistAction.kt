/*
 * Click callback that navigates to the route built by artistRoute from the stored artist's name
 * and id.
 */
package com.music.spotui.ui.screens

import androidx.navigation.NavController
import com.metrolist.spotify.models.SpotifyArtist
import com.music.spotui.ui.navigation.artistRoute

class OpenArtistAction(
    private val navController: NavController,
    private val artist: SpotifyArtist,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(artistRoute(artist.name, artist.id))
    }
}
