package com.music.spotui.ui.screens

/** Backdrop style of a card. */
enum class Backdrop { WAVES, SWIRL, GLOW_PURPLE, GLOW_GREEN, WARP, CAPSULE }
