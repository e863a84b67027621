/*
 * flac() takes a per-key lock and then follows one path: return a cached file, log in, search by
 * first artist and base title, rank the hits, then try up to four peers in turn. Each download
 * goes to a .flacpart file and is renamed to <key>.flac only after its header length matches, so a
 * .flac appears only after that check. The wanted callback is polled between steps and during
 * downloads to abandon work. lastStatus holds the last outcome for display.
 */
package com.music.spotui.soulseek

import android.content.Context
import android.util.Log

import com.music.spotui.data.preferences.resetSoulseekCredentials
import com.music.spotui.data.preferences.soulseekCredentials
import com.music.spotui.lossless.LosslessSource

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

// Fetches FLAC files for tracks from the Soulseek network and caches them on disk. Returns null
// unless a peer delivers a FLAC whose length passes the check.
object SoulseekSource {
    private const val TAG = "SoulseekSource"
    private const val CACHE_LIMIT_BYTES = 1024L * 1024 * 1024 // 1 GiB, LRU by mtime

    // Per-track lock so the same track is fetched only once at a time.
    private val songLocks = ConcurrentHashMap<String, Any>()

    // Last user-facing outcome.
    @Volatile
    var lastStatus: String = "Not used yet"
        private set

    /**
     * Neither waits on the per-key lock nor refreshes the mtime. A missing file reports length 0,
     * so it gives null just as an empty one does.
     */
    fun cached(context: Context, cacheKey: String): File? =
        File(File(context.cacheDir, "slsk"), "$cacheKey.flac").takeIf { it.length() > 0 }

    /**
     * A second caller for the same key blocks until the first finishes, then usually returns the
     * stored file from the check at the top of fetchLocked.
     */
    fun flac(
        context: Context,
        cacheKey: String,
        title: String,
        artist: String,
        durationSec: Int,
        wanted: () -> Boolean = { true },
    ): File? = synchronized(songLocks.getOrPut(cacheKey) { Any() }) {
        fetchLocked(context, cacheKey, title, artist, durationSec, wanted)
    }

    private fun fetchLocked(
        context: Context,
        cacheKey: String,
        title: String,
        artist: String,
        durationSec: Int,
        wanted: () -> Boolean,
    ): File? {
        val dir = File(context.cacheDir, "slsk").apply { mkdirs() }
        val target = File(dir, "$cacheKey.flac")
        // Touching the mtime on a hit keeps trimCache's oldest-first order close to least recently
        // used.
        if (target.length() > 0) {
            target.setLastModified(System.currentTimeMillis())
            return target
        }
        if (!wanted()) return null // no longer wanted: start nothing

        if (!login(context)) {
            lastStatus = "Can't log in: ${SoulseekClient.lastError ?: "unknown error"}"
            return null
        }

        // Only the first credited artist is searched. For example, artist "A B, C D" and title
        // "Song (Remix) - Edit" give the query "A B Song".
        val who = cleanQuery(artist.substringBefore(","))
        val what = cleanQuery(baseTitle(title))
        val query = "$who $what"
        var results = SoulseekClient.search(query, windowMs = 10_000)
        var candidates = ranked(results, title, artist, durationSec)
        if (candidates.isEmpty() && wanted()) {
            // Retry once with the artist's words turned into wildcards.
            val fuzzyQuery = "${wildcardWords(who)} ${cleanQuery(baseTitle(title))}"
            // If no artist word has 3 or more characters, wildcarding changes nothing and the
            // second search is skipped.
            if (fuzzyQuery != query) {
                // results is replaced, so the counts logged below describe the fuzzy search while
                // the message still shows the first query.
                results = SoulseekClient.search(fuzzyQuery, windowMs = 10_000)
                candidates = ranked(results, title, artist, durationSec)
            }
        }
        if (candidates.isEmpty()) {
            val flac = results.count { it.isFlac }
            Log.d(TAG, "no matching FLAC for \"$query\" (${results.size} results, $flac FLAC)")
            // The status is set only while the track is still wanted, so an abandoned fetch leaves
            // the previous message in place.
            if (wanted()) {
                lastStatus = "No matching FLAC for \"$query\" (${results.size} results)"
            }
            return null
        }

        // Because of the separate name, a half-written or rejected file is never seen as a cache
        // hit, and trimCache, which lists only .flac files, ignores it.
        val partial = File(dir, "$cacheKey.flacpart")
        val deadline = System.currentTimeMillis() + 150_000 // bound across all attempts
        // distinctBy keeps each user's best-ranked file, so each peer gets at most one attempt.
        for (file in candidates.distinctBy { it.username }.take(4)) {
            // Each attempt gets min(90s, time left), and none starts with under 10s left. If the
            // first runs its full 90s, the second gets about 60s, and a third finds the budget
            // spent.
            val slice = deadline - System.currentTimeMillis()
            if (slice < 10_000 || !wanted()) break
            val ok = SoulseekClient.download(
                file, partial, timeoutMs = minOf(90_000, slice),
                cancelled = { !wanted() },
            )
            if (!ok) {
                Log.d(TAG, "fetch from ${file.username} failed: ${SoulseekClient.lastError ?: "timed out"}")
                partial.delete()
                continue
            }
            // A completed download is still rejected unless its header length agrees with the
            // expected duration.
            if (!isRightTrack(partial, durationSec)) {
                Log.d(TAG, "${file.username}: not the expected FLAC, skipped")
                partial.delete()
                continue
            }
            // If the rename fails, the part file is deleted and the next peer is tried.
            if (partial.renameTo(target)) {
                Log.d(TAG, "FLAC from ${file.username}: ${file.displayName}")
                lastStatus = "Got FLAC: ${file.displayName}"
                // The new file has the newest mtime, so trimming deletes it only after every older
                // file.
                trimCache(dir)
                return target
            }
            partial.delete()
        }
        // The message uses the client's most recent error, which comes from the last attempt only.
        if (wanted()) {
            lastStatus = "Found \"$query\" but no peer delivered it: ${SoulseekClient.lastError ?: "timed out"}"
        }
        return null
    }

    // Search terms without punctuation: anything but letters, digits and spaces becomes a space.
    private fun cleanQuery(s: String): String =
        s.replace(Regex("[^\\p{L}\\p{Nd}\\s]"), " ").replace(Regex("\\s+"), " ").trim()

    /**
     * After a reset the credentials are read again, so the retry uses whatever is stored then. Any
     * other error returns false with no retry.
     */
    private fun login(context: Context): Boolean {
        val (user, pass) = soulseekCredentials(context)
        if (SoulseekClient.ensureLoggedIn(user, pass)) return true
        // On an INVALID login error, reset the stored credentials and retry once.
        if (SoulseekClient.lastError?.contains("INVALID", ignoreCase = true) == true) {
            resetSoulseekCredentials(context)
            val (u, p) = soulseekCredentials(context)
            return SoulseekClient.ensureLoggedIn(u, p)
        }
        return false
    }

    // Title part before any " - suffix", with "(…)" / "[…]" parts removed: "Blue (Da Ba Dee)" -> "Blue".
    internal fun baseTitle(title: String): String =
        title.substringBefore(" - ")
            .replace(Regex("""\s*[(\[][^)\]]*[)\]]"""), "")
            .trim()
            .ifEmpty { title }

    // Replaces the first letter of each word of 3 or more characters with a "*" wildcard.
    internal fun wildcardWords(words: String): String =
        words.split(' ').joinToString(" ") { word ->
            if (word.length >= 3) "*${word.drop(1)}" else word
        }

    /**
     * Gives the first file under ranked's filter and order, or null when nothing matches.
     */
    internal fun pick(files: List<SlskFile>, title: String, artist: String, durationSec: Int): SlskFile? =
        ranked(files, title, artist, durationSec).firstOrNull()

    /**
     * Lowercases and keeps only letters and digits, so "Don't Stop" becomes "dontstop" for
     * substring matching.
     */
    private fun rankedKey(s: String): String =
        s.lowercase().filter { it.isLetterOrDigit() }

    internal fun ranked(
        files: List<SlskFile>,
        title: String,
        artist: String,
        durationSec: Int,
    ): List<SlskFile> {
        val t = rankedKey(baseTitle(title))
        val a = rankedKey(artist.substringBefore(","))
        // An empty key is contained in every name and would accept any file, so no candidates are
        // returned.
        if (t.isEmpty() || a.isEmpty()) return emptyList()
        // Version markers are checked against the full requested title, not its base, so "(Live)"
        // in the title lets live files through.
        val titleLower = title.lowercase()
        // Title "Song" by "A B" at 200s keeps "A B - Song.flac" at 204s but drops it at 206s, and
        // drops "song (live).flac". Survivors rank exact duration first, then a bitrate of at
        // least 900 or more than 20,000,000 bytes, then a free upload slot. The sort is stable, so
        // ties keep search order.
        return files.filter { f ->
            val name = f.displayName.lowercase()
            f.isFlac && f.size > 0 &&
                // Substring match on letters and digits only, ignoring case and punctuation;
                // version markers in the name must also appear in the requested title.
                rankedKey(name).contains(t) &&
                rankedKey(f.filename).contains(a) &&
                OTHER_VERSION.findAll(name).all { it.value in titleLower } &&
                // When both sides report a length, it must match within 5s.
                (durationSec <= 0 || f.durationSec <= 0 ||
                    abs(f.durationSec - durationSec) <= 5)
        }.sortedWith(
            compareByDescending<SlskFile> { it.durationSec == durationSec }
                .thenByDescending { (it.bitRate ?: 0) >= 900 || it.size > 20_000_000 }
                .thenByDescending { it.slotsFree }
        )
    }

    // Version markers that a candidate may only carry if the requested title has them too.
    private val OTHER_VERSION = Regex(
        """\b(live|remix|instrumental|karaoke|acoustic|cover|sped|slowed|nightcore)\b"""
    )

    // Checks the downloaded file's FLAC length against the expected duration by reading its
    // first 64 KB. An unreadable header or a length off by more than 5s rejects the file.
    private fun isRightTrack(file: File, durationSec: Int): Boolean {
        // Any read or parse exception becomes null, which rejects the file even when no duration
        // was expected.
        val got = runCatching {
            file.inputStream().use { flacLengthSec(it.readNBytes(64 * 1024)) }
        }.getOrNull()
        val ok = got != null && (durationSec <= 0 || abs(got - durationSec) <= 5)
        if (!ok) {
            Log.d(TAG, "${file.name}: length ${got ?: "unreadable"}s, expected ${durationSec}s")
        }
        return ok
    }

    // Skips a leading ID3v2 tag and reads the FLAC length from the 42 bytes that follow.
    // null when the head is too short or its length can't be read.
    internal fun flacLengthSec(head: ByteArray): Int? {
        var off = 0
        if (head.size >= 10 && head[0] == 'I'.code.toByte()
            && head[1] == 'D'.code.toByte() && head[2] == '3'.code.toByte()
        ) {
            // Each ID3v2 size byte carries 7 bits. Bytes 00 00 02 01 give (2 shl 7) or 1 = 257, so
            // the FLAC data starts at 10 + 257 = 267, plus 10 when flag bit 0x10 marks a footer.
            val size = (0..3).fold(0) { acc, i -> (acc shl 7) or (head[6 + i].toInt() and 0x7F) }
            off = 10 + size + if (head[5].toInt() and 0x10 != 0) 10 else 0
        }
        // A tag reaching past the bytes read also gives null.
        if (off + 42 > head.size) return null
        return LosslessSource.flacDurationSec(head.copyOfRange(off, off + 42))
    }

    private fun trimCache(dir: File) {
        // Sorted oldest mtime first. If the listing fails, the method returns without trimming.
        val files = dir.listFiles { f -> f.extension == "flac" }?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        for (f in files) {
            // Deletes from the oldest until the total fits. With 1.2 GiB stored and a 0.3 GiB
            // oldest file, one deletion leaves 0.9 GiB and the loop stops.
            if (total <= CACHE_LIMIT_BYTES) break
            total -= f.length()
            f.delete()
        }
    }
}
