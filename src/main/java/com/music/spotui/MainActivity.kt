package com.music.spotui

import android.app.Activity

/** The app's main screen, opened by the licence gate once a code is accepted. */
class MainActivity : Activity()
