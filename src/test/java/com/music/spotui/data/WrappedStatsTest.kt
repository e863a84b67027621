package com.music.spotui.data

import com.metrolist.spotify.models.SpotifyAlbum
import com.metrolist.spotify.models.SpotifyArtist
import com.metrolist.spotify.models.SpotifyTrack
import com.music.spotui.data.preferences.YearStats
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WrappedStatsTest {
    private val ann = SpotifyArtist("a1", "Ann", listOf("dance pop", "rock"))
    private val bob = SpotifyArtist("b1", "Bob", listOf("rap"))
    private val cat = SpotifyArtist("c1", "Cat", listOf("dance pop"))

    private fun track(pop: Int?, date: String?, vararg by: SpotifyArtist) =
        SpotifyTrack(pop, by.toList(), SpotifyAlbum(date))

    private fun year(songs: Int, ms: Long) = YearStats(2024, null, ms, List(songs) {
        com.music.spotui.data.preferences.YearSong("t", "a", "", 1, 0, -1)
    }, emptyMap())

    @Test
    fun buildsTheSummary() {
        val tracks = listOf(
            track(71, "2010-01-01", bob, ann), track(72, "2012", ann), track(null, "2013-05-02", cat),
            track(50, "2015", bob), track(40, "2018-03-03", cat), track(60, "2019", ann),
            track(60, "2030", ann), track(60, "unknown"),
        )
        val s = WrappedStats.from("me", 2024, listOf(ann, bob, cat), tracks, local = year(1, 150_000))

        // dance pop: 3 + 1, rock: 3, rap: 2; raw keys are counted, names title-cased.
        assertEquals(listOf("Dance Pop", "Rock", "Rap"), s.topGenres)
        assertEquals(3, s.genreCount)
        assertEquals((71 + 72 + 50 + 40 + 60 + 60 + 60) / 7, s.mainstreamScore)
        assertEquals(4, s.topArtistTrackCount)
        // Six usable years 2010..2019: the upper middle is 2015.
        assertEquals(2024 - 2015 + 18, s.listeningAge)
        assertEquals("mid 2010s", s.listeningEra)
        assertEquals("Going Steady", s.soundStatus?.title)
        assertEquals("A warehouse rave in 2010s Berlin", s.place?.place)
        assertEquals(2L, s.minutes)
        assertEquals(8, s.trackTotal)
    }

    @Test
    fun emptyInputsAndEmptyLocalYearGiveNulls() {
        val s = WrappedStats.from(null, 2024, emptyList(), emptyList(), local = year(0, 0))
        assertNull(s.local)
        assertNull(s.mainstreamScore)
        assertNull(s.soundStatus)
        assertNull(s.place)
        assertNull(s.listeningAge)
        assertEquals(0L, s.minutes)
        assertEquals(1, WrappedStats.from(null, 2024, emptyList(), emptyList(), local = year(0, 60_000)).minutes)
    }

    @Test
    fun listeningAgeNeedsFiveYearsAndIsClamped() {
        val four = List(4) { track(1, "2020") }
        assertEquals(null to null, WrappedStats.listeningAge(four, 2024))
        val old = List(5) { track(1, "1900-01-01") }
        assertEquals(99 to "early 1900s", WrappedStats.listeningAge(old, 2024))
        val new = List(5) { track(1, "2024") }
        assertEquals(18 to "mid 2020s", WrappedStats.listeningAge(new, 2024))
    }

    @Test
    fun soundStatusBranchesInOrder() {
        fun title(score: Int?, genres: Int) = WrappedStats.soundStatus(score, genres)?.title
        assertEquals(null, title(null, 0))
        assertEquals("It's Complicated", title(72, 35))
        assertEquals("It's Complicated", title(44, 30))
        assertEquals("It's Complicated", title(null, 30))
        assertEquals("In the Spotlight", title(75, 35))
        assertEquals("In the Spotlight", title(70, 3))
        assertEquals("Off the Grid", title(44, 3))
        assertEquals("Going Steady", title(45, 3))
        assertEquals("Going Steady", title(null, 5))
    }

    @Test
    fun placeTakesTheFirstMatchingGenreFamily() {
        fun place(g: String) = WrappedStats.place(g).place
        assertEquals("A rooftop party in 2000s New York", place("Pop Rap"))
        assertEquals("An empty pool in 1990s California", place("emo"))
        assertEquals("A late-night drive in 1990s Atlanta", place("neo soul"))
        assertEquals("A record store basement in 2000s Brooklyn", place("Indie Folk"))
        assertEquals("A smoky club in 1950s Paris", place("jazz"))
        assertEquals("A neon roller rink in 1980s Los Angeles", place("k-pop"))
        assertEquals("A dusty porch in 1970s Tennessee", place("country"))
        assertEquals("A sunlit festival field at golden hour", place("ambient"))
    }
}
