/*
 * Runs loadStats and returns the stats as a success, or any thrown exception as a failure Result.
 */
package com.music.spotui.ui.screens

import android.content.Context
import com.music.spotui.data.WrappedStats
import kotlinx.coroutines.coroutineScope

internal suspend fun loadStatsResult(context: Context): Result<WrappedStats> = coroutineScope {
    runCatching { loadStats(context) }
}
