/*
 * Lazy-list item renderer for track rows: for a given index it takes the track at that position
 * and draws a SongRow with a play callback tied to the same index.
 */
package com.music.spotui.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.metrolist.spotify.models.SpotifyTrack
import com.music.spotui.data.WrappedStats
import com.music.spotui.ui.viewmodel.PlayerViewModel

class IndexedItemContent(
    private val items: List<SpotifyTrack>,
    private val stats: WrappedStats,
    private val playerViewModel: PlayerViewModel,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Remembered per stats, index, view model and context, so recomposition reuses one
        // callback until any of those changes.
        val action = remember(stats, index, playerViewModel, context) {
            PlayHubTrackAction(stats, index, playerViewModel, context)
        }
        SongRow(index, track, action)
    }
}
