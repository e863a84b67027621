package com.music.spotui.data.preferences

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WrappedYearPrefTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun at(year: Int, month: Int, day: Int) =
        Calendar.getInstance().apply { set(year, month, day, 12, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    @Test
    fun recordsListensAndTimeAndReadsTheYearBack() {
        recordYearPlay(context, "Song A", "Ann, Bob", "a.jpg", at(2025, 2, 3))
        recordYearPlay(context, "Song B", "Cat", "", at(2025, 5, 1))
        recordYearPlay(context, "Song B", "Cat", "b.jpg", at(2025, 6, 1))
        recordYearPlay(context, "Song B", "Cat", "", at(2025, 6, 2))
        recordYearPlay(context, " ", "Cat", "", at(2025, 6, 2))
        addYearListenedMs(context, 90_000)
        addYearListenedMs(context, 30_000)

        val y = getYearStats(context, 2025)
        assertEquals(listOf("Song B", "Song A"), y.songs.map { it.title })
        val b = y.songs[0]
        assertEquals(3, b.plays)
        assertEquals(6, b.topMonth)
        assertEquals("b.jpg", b.image)
        assertEquals(2, y.songs[1].topMonth)
        assertEquals(mapOf("Ann" to 1, "Bob" to 1, "Cat" to 3), y.artistPlays)
        // The first listen is kept as it was: one play, no top month.
        assertEquals(YearSong("Song A", "Ann, Bob", "a.jpg", 1, at(2025, 2, 3), -1), y.firstPlay)
        assertEquals(0L, y.listenedMs)
        assertEquals(120_000L, getYearStats(context).listenedMs)
        assertTrue(getYearStats(context, 2024).songs.isEmpty())
    }

    @Test
    fun songLookupMatchesTitleAndPrimaryArtistIgnoringCase() {
        recordYearPlay(context, "Song A", "Ann, Bob", "", at(2025, 0, 1))
        val y = getYearStats(context, 2025)
        assertEquals("Song A", y.song("song a", "ANN")?.title)
        assertEquals("Song A", y.song("Song A", "ann, Zed")?.title)
        assertNull(y.song("Song A", "Bob"))
    }

    @Test
    fun onlyYearsAfterTrackingBeganAreFullyTracked() {
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        assertFalse(isYearFullyTracked(context, thisYear + 1))
        addYearListenedMs(context, 1)
        assertFalse(isYearFullyTracked(context, thisYear))
        assertTrue(isYearFullyTracked(context, thisYear + 1))
    }
}
