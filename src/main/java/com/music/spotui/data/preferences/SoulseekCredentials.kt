/*
 * The Soulseek account this device logs in with. The first read makes up a user name and
 * password and stores them; a reset drops them, so the next read makes new ones.
 */
package com.music.spotui.data.preferences

import android.content.Context
import java.util.UUID

private const val SLSK_PREF = "soulseek"

fun soulseekCredentials(context: Context): Pair<String, String> {
    val p = context.getSharedPreferences(SLSK_PREF, Context.MODE_PRIVATE)
    val user = p.getString("user", null)
    val pass = p.getString("pass", null)
    if (user != null && pass != null) return user to pass
    val made = "spotui" + UUID.randomUUID().toString().take(8) to UUID.randomUUID().toString()
    p.edit().putString("user", made.first).putString("pass", made.second).apply()
    return made
}

fun resetSoulseekCredentials(context: Context) {
    context.getSharedPreferences(SLSK_PREF, Context.MODE_PRIVATE).edit().remove("user").remove("pass").apply()
}
