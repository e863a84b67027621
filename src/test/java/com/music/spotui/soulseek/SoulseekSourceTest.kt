package com.music.spotui.soulseek

import android.content.Context
import com.music.spotui.data.preferences.soulseekCredentials
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.SoulseekPeer
import standin.SoulseekServer

@RunWith(RobolectricTestRunner::class)
class SoulseekSourceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun fetch(key: String, title: String, wanted: () -> Boolean = { true }) =
        SoulseekSource.flac(context, key, title, "Artist Name, Guest", 200, wanted)

    @Test
    fun fetchesTheFlacThenServesItFromTheCache() {
        val got = fetch("k1", "Song Title (Remastered) - 2011 Mix")!!
        assertEquals(File(File(context.cacheDir, "slsk"), "k1.flac"), got)
        assertArrayEquals(good.readBytes(), got.readBytes())
        assertEquals("Got FLAC: Artist Name - Song Title.flac", SoulseekSource.lastStatus)
        var asked = 0
        assertEquals(got, fetch("k1", "Song Title", wanted = { asked++; true }))
        assertEquals(0, asked)
    }

    @Test
    fun aTrackThePeerLacksGivesNoFile() {
        assertNull(fetch("k2", "Nothing Here"))
        assertEquals("No matching FLAC for \"Artist Name Nothing Here\" (0 results)", SoulseekSource.lastStatus)
    }

    @Test
    fun aFileWithTheWrongLengthIsRejected() {
        assertNull(fetch("k3", "Wrong Length"))
        assertTrue(SoulseekSource.lastStatus.startsWith("Found \"Artist Name Wrong Length\" but no peer delivered it"))
        assertEquals(listOf<String>(), File(context.cacheDir, "slsk").list()!!.filter { it.startsWith("k3") })
    }

    @Test
    fun aRefusedStoredPasswordIsResetAndTheRetryLogsIn() {
        server.register("stale-user", "right")
        context.getSharedPreferences("soulseek", 0).edit().putString("user", "stale-user").putString("pass", "wrong").commit()
        SoulseekClient.disconnect()
        val got = fetch("k4", "Song Title")
        assertNotEquals("stale-user", soulseekCredentials(context).first)
        assertEquals(soulseekCredentials(context).first, SoulseekClient.loggedInAs)
        assertArrayEquals(good.readBytes(), got!!.readBytes())
    }

    @Test
    fun aFetchNoLongerWantedStartsNothing() {
        val before = SoulseekSource.lastStatus
        SoulseekClient.disconnect()
        assertNull(fetch("k5", "Song Title", wanted = { false }))
        assertEquals(before, SoulseekSource.lastStatus)
        assertNull(SoulseekClient.loggedInAs)
    }

    @Test
    fun aFileThePeerDoesNotShareIsDenied() {
        val (user, pass) = soulseekCredentials(context)
        assertTrue(SoulseekClient.ensureLoggedIn(user, pass))
        val out = File(context.cacheDir, "denied.flacpart")
        val missing = SlskFile("sharer", "@@share\\Other - Song.flac", 1000, 0, 200, 0, 16)
        assertFalse(SoulseekClient.download(missing, out, timeoutMs = 10_000))
        assertEquals("denied by sharer: File not shared.", SoulseekClient.lastError)
    }

    companion object {
        private val share: File = Files.createTempDirectory("slsk-share").toFile()
        val good = File(share, "Artist Name - Song Title.flac")
        val server = SoulseekServer()

        init {
            good.writeBytes(SoulseekRulesTest.flacHead(200) + ByteArray(300_000) { it.toByte() })
            File(share, "Artist Name - Wrong Length.flac").writeBytes(SoulseekRulesTest.flacHead(100) + ByteArray(1000))
            SoulseekPeer(server.port, share)
            System.setProperty("slsk.host", "127.0.0.1")
            System.setProperty("slsk.port", server.port.toString())
        }
    }
}
