/*
 * Track-row click callback that hands playFrom the complete stats.tracks list plus this row's
 * index, together with the player view model and context.
 */
package com.music.spotui.ui.screens

import android.content.Context
import com.music.spotui.data.WrappedStats
import com.music.spotui.ui.viewmodel.PlayerViewModel

class PlayHubTrackAction(
    private val stats: WrappedStats,
    private val index: Int,
    private val playerViewModel: PlayerViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        playFrom(stats.tracks, index, playerViewModel, context)
    }
}
