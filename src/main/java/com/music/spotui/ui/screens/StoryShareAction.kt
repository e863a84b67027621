/*
 * Suspending function object that ignores its coroutine scope and passes the stored view and
 * context to shareStory.
 */
package com.music.spotui.ui.screens

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope

class StoryShareAction(
    private val view: View,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        shareStory(view, context)
    }
}
