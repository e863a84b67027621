/*
 * Turns a bitmap loaded by Glide into a single colour. Palette analyses it asynchronously and
 * passes the dark vibrant swatch to the callback, if there is one.
 */
package com.music.spotui.di

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import androidx.compose.ui.graphics.Color
import androidx.palette.graphics.Palette

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class PaletteFirstColorTarget(private val onColorExtracted: (Color) -> Unit) :
    CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        Palette.from(resource).generate { palette ->
            palette?.darkVibrantSwatch?.rgb?.let {
               // OR-ing in full alpha makes the Color opaque; with no dark vibrant swatch the
               // callback never runs.
               onColorExtracted(Color(it or 0xFF000000.toInt()))
            }
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
