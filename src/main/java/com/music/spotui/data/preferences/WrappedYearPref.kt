/*
 * Keeps per-year listening summaries as one JSON string per year in a private preferences file.
 * Recording listens and adding listened time each load the year's JSON, change it and store it
 * back under one lock. Reading turns the same JSON into YearStats. The first store also stamps a
 * tracking start time, which decides whether a year counts as fully tracked.
 */
package com.music.spotui.data.preferences

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

private const val PREF = "WrappedYear"

private fun yearOf(ts: Long) = Calendar.getInstance().let { it.timeInMillis = ts; it.get(Calendar.YEAR) }
private fun monthOf(ts: Long) = Calendar.getInstance().let { it.timeInMillis = ts; it.get(Calendar.MONTH) }

private fun load(context: Context, year: Int): JSONObject {
    val p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    // A missing or unparsable entry yields an empty object, which the next store then writes over.
    return p.getString("y$year", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
}

private fun store(context: Context, year: Int, o: JSONObject) {
    val p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    val edit = p.edit().putString("y$year", o.toString())
    if (!p.contains("since")) edit.putLong("since", System.currentTimeMillis())
    edit.apply()
}

/** True if tracking began before the start of [year], so that year is complete. */
fun isYearFullyTracked(context: Context, year: Int): Boolean {
    // Before any write the default is Long.MAX_VALUE, so every year reports false.
    val since = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong("since", Long.MAX_VALUE)
    val yearStart = Calendar.getInstance().apply { set(year, Calendar.JANUARY, 1, 0, 0, 0) }.timeInMillis
    return since < yearStart
}

/**
 * Guards each load-change-store sequence, so two listens recorded at once can't overwrite each
 * other's counts.
 */
private val lock = Any()

/** Record one listen into the bucket for the year of [ts]. */
fun recordYearPlay(context: Context, title: String, artist: String, image: String, ts: Long = System.currentTimeMillis()) {
    if (title.isBlank()) return
    synchronized(lock) {
        val year = yearOf(ts)
        val o = load(context, year)
        val moment = JSONObject().put("t", title).put("a", artist).put("i", image).put("ts", ts)
        // Only the year's first recorded listen is kept here. It has no n or m, so toSong reads it
        // back with 1 play and topMonth -1.
        if (!o.has("first")) o.put("first", moment)

        val songs = o.optJSONObject("songs") ?: JSONObject().also { o.put("songs", it) }
        val key = "$title|$artist"
        // Each title|artist pair gets its own entry with twelve zeroed month slots. The entry is
        // copied from moment through a string, so later counts never touch the stored first
        // listen.
        val s = songs.optJSONObject(key) ?: JSONObject(moment.toString()).put("n", 0)
            .put("m", JSONArray(List(12) { 0 })).also { songs.put(key, it) }
        s.put("n", s.optInt("n") + 1)
        if (image.isNotBlank()) s.put("i", image)
        // Calendar.MONTH is zero-based, so a March listen increments slot 2.
        s.optJSONArray("m")?.let { arr -> val mo = monthOf(ts); arr.put(mo, arr.optInt(mo) + 1) }

        val artists = o.optJSONObject("artists") ?: JSONObject().also { o.put("artists", it) }
        // A comma-separated artist string credits each named artist, so "A, B" adds one play to
        // both A and B.
        artist.split(",").map { it.trim() }.filter { it.isNotBlank() }
            .forEach { name -> artists.put(name, artists.optInt(name) + 1) }

        store(context, year, o)
    }
}

/** Accumulate listened milliseconds into the current year. */
fun addYearListenedMs(context: Context, ms: Long) {
    synchronized(lock) {
        val year = yearOf(System.currentTimeMillis())
        val o = load(context, year)
        o.put("ms", o.optLong("ms") + ms)
        store(context, year, o)
    }
}

fun getYearStats(context: Context, year: Int = yearOf(System.currentTimeMillis())): YearStats {
    synchronized(lock) {
        val o = load(context, year)
        val songs = o.optJSONObject("songs")?.let { so ->
            so.keys().asSequence().mapNotNull { k -> so.optJSONObject(k)?.toSong() }
                .sortedByDescending { it.plays }.toList()
        } ?: emptyList()
        val artists = o.optJSONObject("artists")?.let { ao ->
            ao.keys().asSequence().associateWith { ao.optInt(it) }
        } ?: emptyMap()
        return YearStats(
            year = year,
            firstPlay = o.optJSONObject("first")?.toSong(),
            listenedMs = o.optLong("ms"),
            songs = songs,
            artistPlays = artists,
        )
    }
}

private fun JSONObject.toSong(): YearSong {
    val months = optJSONArray("m")
    // The month with the highest count wins, and the earliest wins on a tie. If every month is
    // zero the result is null and topMonth becomes -1.
    val top = months?.let { arr -> (0 until arr.length()).maxByOrNull { arr.optInt(it) }?.takeIf { arr.optInt(it) > 0 } }
    return YearSong(
        title = optString("t"), artist = optString("a"), image = optString("i"),
        plays = optInt("n", 1), firstTs = optLong("ts"), topMonth = top ?: -1,
    )
}
