/*
 * Invoking it calls playFrom with all of stats.tracks and the stored index, so the index must
 * point into that full list.
 */
package com.music.spotui.ui.screens

import android.content.Context
import com.music.spotui.data.WrappedStats
import com.music.spotui.ui.viewmodel.PlayerViewModel

class PlayListTrackAction(
    private val stats: WrappedStats,
    private val index: Int,
    private val playerViewModel: PlayerViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        playFrom(stats.tracks, index, playerViewModel, context)
    }
}
