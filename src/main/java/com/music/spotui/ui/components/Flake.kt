/*
 * Holds one snowflake's fixed random parameters, which WinterOverlay reads every frame.
 */
package com.music.spotui.ui.components

internal class Flake(
    val x: Float,        // 0..1
    val speed: Float,    // ciclos de caída (lento)
    val phase: Float,    // desfase inicial
    val radius: Float,   // dp
    val sway: Float      // amplitud horizontal px
)
