/*
 * Shrinks each bitmap Glide loads and reports its muted swatch through the callback. The callback
 * runs later, from Palette's asynchronous generation. Nothing happens when no muted swatch is
 * found, and clearing the load holds nothing to release.
 */
package com.music.spotui.di

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import androidx.compose.ui.graphics.Color
import androidx.palette.graphics.Palette

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

    class PaletteSecondColorTarget(private val onColorExtracted: (Color) -> Unit) :
        CustomTarget<Bitmap>() {

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            // Downscale to 50x50 before running Palette on it
            val optimizedBitmap = Bitmap.createScaledBitmap(resource, 50, 50, true)

            Palette.from(optimizedBitmap).generate { palette ->
                palette?.mutedSwatch?.rgb?.let {
                    // The swatch colour gets full alpha, so the resulting Color is always opaque.
                    onColorExtracted(Color(it or 0xFF000000.toInt()))
                }
            }
        }

        override fun onLoadCleared(placeholder: Drawable?) {}
    }
