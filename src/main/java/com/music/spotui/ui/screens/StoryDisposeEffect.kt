/*
 * Compose effect cleanup that pauses SongPlayer whenever the owning DisposableEffect is disposed.
 */
package com.music.spotui.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.music.spotui.di.SongPlayer

class StoryDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        SongPlayer.pause()
    }
}
