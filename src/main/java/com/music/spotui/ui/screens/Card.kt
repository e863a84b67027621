/*
 * Bundles one card's backdrop, optional track or photo, shareable flag, an ms value defaulting to
 * 6000, and Box-scoped composable content.
 */
package com.music.spotui.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.metrolist.spotify.models.SpotifyTrack

/**
 * Private, so only code in this file can use it.
 */
private class Card(
    val backdrop: Backdrop,
    val track: SpotifyTrack? = null,
    val photo: String? = null,
    val shareable: Boolean = false,
    val ms: Long = 6000,
    val content: @Composable BoxScope.() -> Unit,
)
