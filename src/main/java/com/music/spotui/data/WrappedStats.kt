/*
 * Turns a user's ranked top artists and top tracks for one year, plus optional device listening
 * totals, into a Wrapped-style summary. from() derives weighted genres, an average popularity, the
 * top artist's share of tracks and a median release year, then passes those figures to soundStatus
 * and place to choose canned labels. The helpers are pure functions with no shared state, so they
 * can be called on their own.
 */
package com.music.spotui.data

import com.metrolist.spotify.models.SpotifyArtist
import com.metrolist.spotify.models.SpotifyTrack
import com.music.spotui.data.preferences.YearStats

/**
 * A Wrapped-style summary built from a user's top items for [year].
 */
data class WrappedStats(
    val name: String?,
    val year: Int,
    val artists: List<SpotifyArtist>,
    val tracks: List<SpotifyTrack>,
    val artistTotal: Int,
    val trackTotal: Int,
    val topGenres: List<String>,
    val genreCount: Int,
    val mainstreamScore: Int?,
    val topArtistTrackCount: Int,
    /** Estimated "listening age": years since the median release year of the top tracks, plus 18. */
    val listeningAge: Int?,
    /** e.g. "early 2010s": the era your ears actually live in. */
    val listeningEra: String?,
    val soundStatus: SoundStatus?,
    val place: ListeningPlace?,
    /** This device's own listening totals for [year]; null when it has no songs and no listening time. */
    val local: YearStats?,
) {
    /** This year's listening time on the device, in whole minutes. */
    val minutes: Long get() = (local?.listenedMs ?: 0L) / 60_000

    /** A "where does this music live" destination keyed to your dominant genre. */
    data class ListeningPlace(val place: String, val because: String)

    /**
     * Title and body text chosen by soundStatus from the popularity score and the genre count.
     */
    data class SoundStatus(val title: String, val text: String)

    companion object {
        fun from(
            name: String?,
            year: Int,
            artists: List<SpotifyArtist>,
            tracks: List<SpotifyTrack>,
            artistTotal: Int = artists.size,
            trackTotal: Int = tracks.size,
            local: YearStats? = null,
        ): WrappedStats {
            // Higher-ranked artists give their genres more weight.
            val genreWeights = HashMap<String, Int>()
            // Weight is artists.size - i, so with three artists the first adds 3, the second 2 and
            // the third 1. A genre held by both the first and the third therefore totals 4.
            artists.forEachIndexed { i, a -> a.genres.forEach { g ->
                genreWeights[g] = (genreWeights[g] ?: 0) + (artists.size - i)
            } }
            // The sort is stable, but HashMap iteration order is unspecified, so the order of
            // genres with equal weights is not fixed. Title-casing happens after ranking, so
            // genreCount still counts the raw genre keys.
            val topGenres = genreWeights.entries.sortedByDescending { it.value }
                .take(5).map { titleCase(it.key) }
            // Tracks with no popularity are skipped. toInt truncates the average, so scores of 71
            // and 72 average to 71.5 and give 71.
            val pops = tracks.mapNotNull { it.popularity }
            val mainstream = if (pops.isNotEmpty()) pops.average().toInt() else null
            val topArtistId = artists.firstOrNull()?.id
            // A track counts if the top artist appears anywhere in its artist list, so features
            // are included.
            val topArtistCount = tracks.count { t -> t.artists.any { it.id == topArtistId } }
            val (age, era) = listeningAge(tracks, year)

            // place receives the title-cased top genre, and place lowercases it again before
            // matching.
            return WrappedStats(
                name = name,
                year = year,
                artists = artists,
                tracks = tracks,
                artistTotal = artistTotal,
                trackTotal = trackTotal,
                topGenres = topGenres,
                genreCount = genreWeights.size,
                mainstreamScore = mainstream,
                topArtistTrackCount = topArtistCount,
                listeningAge = age,
                listeningEra = era,
                soundStatus = soundStatus(mainstream, genreWeights.size),
                place = topGenres.firstOrNull()?.let { place(it) },
                // An empty year is dropped so callers see null rather than zeros.
                local = local?.takeIf { it.songs.isNotEmpty() || it.listenedMs > 0 },
            )
        }

        /** Median release year of the top tracks → estimated age + decade "era". */
        internal fun listeningAge(
            tracks: List<SpotifyTrack>,
            year: Int,
        ): Pair<Int?, String?> {
            // Keeps the first four characters of the release date, so "2014-05-02" becomes 2014.
            // Unparseable years and years after the summary year are dropped.
            val years = tracks.mapNotNull { it.album?.releaseDate?.take(4)?.toIntOrNull() }
                .filter { it in 1900..year }.sorted()
            // Fewer than five usable years leaves both the age and the era null.
            if (years.size < 5) return null to null
            // With an even count this takes the upper middle, so six years use index 3.
            val median = years[years.size / 2]
            // The last digit picks the part of the decade: 2013 gives early, 2015 gives mid, 2018
            // gives late.
            val part = when {
                median % 10 < 4 -> "early"
                median % 10 < 7 -> "mid"
                else -> "late"
            }
            // For 2024 with a median of 2013, the age is 2024 - 2013 + 18 = 29 and the era is
            // "early 2010s". The age is clamped to 10..99.
            return (year - median + 18).coerceIn(10, 99) to "$part ${median / 10 * 10}s"
        }

        /** Friendly read on how mainstream-vs-niche the listening is. */
        internal fun soundStatus(score: Int?, genreCount: Int): SoundStatus? {
            // Null only when there is neither a popularity score nor any genre.
            if (score == null && genreCount == 0) return null
            return when {
                // Branch order matters. With 35 genres, a score of 72 lands here instead of In the
                // Spotlight, while 75 falls through. A score of 44 with 30 genres also lands here.
                genreCount >= 30 && (score == null || score in 40..74) -> SoundStatus(
                    title = "It's Complicated",
                    text = "You're an anomaly in headphones, the \"mysterious type.\" " +
                        "Your listening swung between $genreCount genres, " +
                        "keeping everyone guessing.")
                score != null && score >= 70 -> SoundStatus(
                    title = "In the Spotlight",
                    text = "You know every word to the hits. " +
                        "Your top songs scored $score out of 100 on popularity.")
                // Scores from 45 to 69, and a null score with fewer than 30 genres, fall through
                // to Going Steady.
                score != null && score < 45 -> SoundStatus(
                    title = "Off the Grid",
                    text = "You dig where others don't. " +
                        "Your top songs scored just $score out of 100 on popularity.")
                else -> SoundStatus(
                    title = "Going Steady",
                    text = "You know what you like and you stick to it. " +
                        "Loyal ears, steady heart.")
            }
        }

        /** Map your dominant genre to a concrete real-world place. */
        internal fun place(genre: String): ListeningPlace {
            val g = genre.lowercase()
            // Plain substring matching, so a key matches anywhere inside the genre name.
            fun has(vararg ks: String) = ks.any { it in g }
            // The first matching branch wins. "pop rap" goes to the rap place, and "dance pop"
            // matches "dance" before the pop branch is reached.
            return when {
                has("rap", "hip hop", "trap", "drill", "grime") ->
                    ListeningPlace("A rooftop party in 2000s New York", "heavy bass and big verses")
                has("rock", "punk", "metal", "grunge", "emo") ->
                    ListeningPlace("An empty pool in 1990s California", "gritty riffs and unbridled energy")
                has("house", "techno", "edm", "electro", "bass", "phonk", "dance", "trance") ->
                    ListeningPlace("A warehouse rave in 2010s Berlin", "relentless beats and late nights")
                has("r&b", "soul", "funk") ->
                    ListeningPlace("A late-night drive in 1990s Atlanta", "smooth grooves and slow burns")
                has("indie", "alternative", "shoegaze", "lo-fi") ->
                    ListeningPlace("A record store basement in 2000s Brooklyn", "fuzzy guitars and quiet confessions")
                has("jazz", "blues", "classical", "swing") ->
                    ListeningPlace("A smoky club in 1950s Paris", "brass, keys and late-night improvisation")
                has("pop", "k-pop", "disco") ->
                    ListeningPlace("A neon roller rink in 1980s Los Angeles", "shiny hooks and big choruses")
                has("country", "folk", "americana") ->
                    ListeningPlace("A dusty porch in 1970s Tennessee", "warm strings and honest stories")
                else -> ListeningPlace("A sunlit festival field at golden hour", "big feelings and bigger singalongs")
            }
        }

        /**
         * Splits only on single spaces and capitalises each word's first character, so "hip hop"
         * becomes "Hip Hop" and "k-pop" becomes "K-pop".
         */
        private fun titleCase(s: String): String =
            s.split(' ').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
    }
}
