/*
 * Keeps one process-wide stats slot that each write replaces.
 */
package com.music.spotui.ui.screens

import com.music.spotui.data.WrappedStats
import kotlin.jvm.Volatile

/** Single-slot holder for the last loaded wrapped stats. */
object WrappedCache {
    @Volatile var stats: WrappedStats? = null
}
