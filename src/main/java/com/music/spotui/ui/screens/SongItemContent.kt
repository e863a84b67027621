/*
 * Adds one SongRow per track to a lazy list, and tapping a row hands the playback to
 * playWrappedTrack.
 */
package com.music.spotui.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import com.metrolist.spotify.models.SpotifyTrack
import com.music.spotui.data.WrappedStats
import com.music.spotui.ui.viewmodel.PlayerViewModel

internal fun LazyListScope.itemsList(
    items: List<SpotifyTrack>,
    s: WrappedStats,
    playerViewModel: PlayerViewModel,
    context: Context
) {
    itemsIndexed(items) { i, track ->
        SongRow(i, track) {
            // Passes the row's zero-based index and the whole stats object, not the track itself.
            playWrappedTrack(s, i, playerViewModel, context)
        }
    }
}
