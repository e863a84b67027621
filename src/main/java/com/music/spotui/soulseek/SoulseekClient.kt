package com.music.spotui.soulseek

import android.util.Log
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.Inflater

/**
 * A Soulseek client over plain sockets. Handles login, file search, peer
 * connection negotiation (in both directions: we dial peers, and peers dial
 * us through the listener) and the actual P2P file transfer.
 *
 * Search REPLIES (peer code 9) carry a zlib-compressed body after the 4-byte
 * message code, so it has to be inflated before parsing.
 */
object SoulseekClient {
    private const val TAG = "SoulseekClient"

    private val SERVER_HOST = System.getProperty("slsk.host", "server.slsknet.org")
    private val SERVER_PORT = Integer.getInteger("slsk.port", 2242)

    // The port we tell the server we're listening on; the listener thread
    // accepts inbound peer connections on it.
    private const val LISTEN_PORT = 2234

    // Protocol version reported during login.
    private const val VERSION_MAJOR = 160
    private const val VERSION_MINOR = 1

    // Server message codes.
    private const val S_LOGIN = 1
    private const val S_SET_WAIT_PORT = 2
    private const val S_GET_PEER_ADDRESS = 3
    private const val S_CONNECT_TO_PEER = 18
    private const val S_FILE_SEARCH = 26
    private const val S_RELOGGED = 41
    private const val S_CANT_CONNECT = 1001

    // Peer-to-peer message codes.
    private const val P_SEARCH_REPLY = 9
    private const val P_TRANSFER_REQUEST = 40   // both directions
    private const val P_TRANSFER_RESPONSE = 41  // both directions
    private const val P_QUEUE_UPLOAD = 43
    private const val P_PLACE_IN_QUEUE = 44
    private const val P_UPLOAD_FAILED = 46
    private const val P_UPLOAD_DENIED = 50

    // PeerInit codes (first message on a peer connection).
    private const val PI_PIERCE = 0
    private const val PI_PEERINIT = 1

    private const val MAX_INFLATED = 8 * 1024 * 1024

    // ---- shared state -----------------------------------------------------

    @Volatile private var socket: Socket? = null
    @Volatile private var out: DataOutputStream? = null
    @Volatile private var loggedIn = false
    @Volatile private var username = ""
    @Volatile private var credentials: Pair<String, String>? = null
    // Read from other threads, hence @Volatile.
    @Volatile var lastError: String? = null
        private set
    // Times the SERVER connection dropped unexpectedly (not through an
    // explicit disconnect()).
    @Volatile var drops: Int = 0
        private set

    private val tokenSeq = AtomicInteger(1)
    private fun nextToken(): Int = tokenSeq.getAndIncrement() and 0x7FFFFFFF

    // A queue per in-flight GET_PEER_ADDRESS, keyed by username.
    private val addrWaiters = ConcurrentHashMap<String, LinkedBlockingQueue<Pair<String, Int>>>()
    // Active searches keyed by their token; replies are aggregated here.
    private val searchResults = ConcurrentHashMap<Int, CopyOnWriteArrayList<SlskFile>>()

    /**
     * The downloading transfer. Mutable: the F-conn arrives on a different
     * socket than the P-conn answer and writes its [transferToken] /
     * [expectedSize] onto the same object.
     */
    private class DownloadState(
        val peer: String,
        val filename: String,
        @Volatile var transferToken: Int = 0,
        @Volatile var expectedSize: Long = 0L,
        val events: LinkedBlockingQueue<String> = LinkedBlockingQueue(),
        @Volatile var outFile: File? = null,
        @Volatile var done: Boolean = false,
        @Volatile var ok: Boolean = false,
        /** (bytesWritten, expectedSize). */
        @Volatile var onProgress: ((Long, Long) -> Unit)? = null,
        /** Wall clock of the last bytes received — watchdog for stuck transfers. */
        @Volatile var lastBytesAt: Long = 0L,
        @Volatile var socket: Socket? = null
    )
    private val transferLock = Any()
    @Volatile private var activeDownload: DownloadState? = null

    // Listener for inbound peer connections (they dial us).
    @Volatile private var listener: ServerSocket? = null

    // Caps concurrent outbound dials triggered by ConnectToPeer. When the
    // swarm floods us we drop the excess rather than spin up a thread per
    // request.
    private val dialing = AtomicInteger(0)
    private const val MAX_DIALING = 24

    val loggedInAs: String? get() = if (loggedIn) username else null

    /**
     * Re-establish the server connection with the stored credentials if it
     * dropped. When the socket is alive this is a cheap no-op.
     */
    private fun relogin(): Boolean =
        credentials?.let { (u, p) -> ensureLoggedIn(u, p) } ?: false

    /**
     * Connect and log in if not already. Returns true on success. Safe to call
     * repeatedly — it's a no-op while already logged in.
     */
    @Synchronized
    fun ensureLoggedIn(user: String, password: String): Boolean {
        if (loggedIn && socket?.isConnected == true && this.username == user) return true
        disconnect()
        return try {
            val s = Socket()
            s.connect(InetSocketAddress(SERVER_HOST, SERVER_PORT), 10_000)
            s.soTimeout = 0
            socket = s
            out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
            this.username = user

            val loginLatch = LinkedBlockingQueue<Boolean>(1)
            // Read loop on a dedicated daemon thread.
            val reader = Thread({
                val din = DataInputStream(s.getInputStream())
                readServerLoop(din, loginLatch)
            }, "slsk-server")
            reader.isDaemon = true
            reader.start()

            send(buildLogin(user, password))
            val ok = loginLatch.poll(15, TimeUnit.SECONDS) ?: false.also {
                if (lastError == null) lastError = "no reply from the Soulseek server"
            }
            if (ok) {
                loggedIn = true
                credentials = user to password
                // Tell the server which port we're listening on.
                send(SlskWriter().int_(LISTEN_PORT).frameServer(S_SET_WAIT_PORT))
                // Open the listener so peers can connect in.
                startListener()
                Log.d(TAG, "logged in as $user")
            } else {
                Log.w(TAG, "login failed: $lastError")
                disconnect()
            }
            ok
        } catch (e: Exception) {
            lastError = e.message ?: "connect error"
            Log.e(TAG, "connect/login failed", e)
            disconnect()
            false
        }
    }

    /**
     * Search for [query] and return matching audio files, flac-first.
     * Blocks for up to [windowMs] collecting replies, then returns whatever
     * arrived.
     */
    fun search(query: String, windowMs: Long = 6000, enoughFlac: Int = 4): List<SlskFile> {
        if (!loggedIn && !relogin()) return emptyList()
        val token = nextToken()
        val acc = CopyOnWriteArrayList<SlskFile>()
        searchResults[token] = acc
        try {
            send(SlskWriter().int_(token).str(query).frameServer(S_FILE_SEARCH))
            val deadline = System.currentTimeMillis() + windowMs
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(250)
                // Stop early once we have plenty of usable (free-slot, flac) hits.
                if (acc.count { it.isFlac && it.slotsFree } >= enoughFlac) break
            }
        } catch (e: Exception) {
            Log.w(TAG, "search error", e)
        } finally {
            searchResults.remove(token)
        }
        return acc.sortedByDescending { it.isFlac }
    }

    /**
     * Download [file] into [outFile]. Serialised (one transfer at a time).
     * Writes the bytes to disk and returns true on success.
     */
    fun download(
        file: SlskFile,
        outFile: File,
        timeoutMs: Long = 120_000,

        /** (bytesWritten, expectedSize). */
        onProgress: ((Long, Long) -> Unit)? = null,

        /**
         * True → abandon the transfer. Cooperative: the wait loop polls this
         * every couple of seconds.
         */
        cancelled: () -> Boolean = { false }
    ): Boolean = synchronized(transferLock) {
        if (cancelled()) { lastError = "cancelled"; return false }
        if (!loggedIn && !relogin()) {
            // ensureLoggedIn records why it failed into lastError — keep that
            // detail instead of overwriting it with a generic message.
            lastError = "not logged in (" + (lastError ?: "reconnect failed") + ")"
            return false
        }
        lastError = null
        val state = DownloadState(file.username, file.filename, expectedSize = file.size)
        state.outFile = outFile
        state.onProgress = onProgress
        activeDownload = state
        var ok = false
        try {
            // Open a P connection to the peer and send QueueUpload.
            val pout = connectToPeer(file.username, "P")
            if (pout != null) {
                synchronized(pout) { pout.write(SlskWriter().str(file.filename).frameServer(P_QUEUE_UPLOAD)); pout.flush() }
                val deadline = System.currentTimeMillis() + timeoutMs
                // Poll instead of blocking on events.take(), so a lost peer
                // can't wedge the serialised download loop.
                while (!state.done && downloadWaiting(deadline, state, System.currentTimeMillis())) {
                    if (cancelled()) { lastError = "cancelled"; break }
                    when (state.events.poll(2, TimeUnit.SECONDS)) {
                        "denied", "failed" -> { state.done = true; state.ok = false }
                    }
                }
                if (!state.done) {
                    if (lastError == null) lastError = "timed out waiting for ${file.username}"
                }
                ok = state.ok
            } else lastError = "couldn't reach peer ${file.username}"
        } catch (e: Exception) {
            lastError = e.message ?: "download error"
            Log.e(TAG, "download failed", e)
        } finally {
            // A cancelled / timed-out transfer may still own the F-socket and
            // be blocked in a read on it. Closing it makes that read throw.
            if (!state.done) runCatching { state.socket?.close() }
            if (activeDownload === state) activeDownload = null
        }
        ok
    }

    /**
     * Keep waiting while either the overall [deadline] hasn't passed, or —
     * within a grace period after it — bytes are still flowing. Past the
     * deadline, a transfer that received no bytes for [stallMs] gives up.
     */
    private fun downloadWaiting(deadline: Long, state: DownloadState, now: Long): Boolean {
        if (now < deadline) return true
        val stallMs = 15_000L
        val graceMs = 120_000L
        return now < deadline + graceMs && (now - state.lastBytesAt) < stallMs
    }

    /** Close sockets and mark logged out. */
    fun disconnect() {
        loggedIn = false
        runCatching { socket?.close() }
        socket = null
        out = null
        runCatching { listener?.close() }
        listener = null
    }

    // ---- message builders -------------------------------------------------

    private fun buildLogin(user: String, pass: String): ByteArray {
        val hash = md5Hex(user + pass)
        return SlskWriter()
            .str(user).str(pass)
            .int_(VERSION_MAJOR).str(hash).int_(VERSION_MINOR)
            .frameServer(S_LOGIN)
    }

    // ---- server read loop -------------------------------------------------

    private fun readServerLoop(din: DataInputStream, loginLatch: LinkedBlockingQueue<Boolean>) {
        try {
            while (true) {
                val frame = readFrame(din) ?: break // EOF
                val r = SlskReader(frame)
                when (r.int_()) {
                    S_LOGIN -> {
                        val ok = r.bool()
                        if (ok) { runCatching { r.str() } } // greeting/banner, ignore
                        else {
                            lastError = runCatching { r.str() }.getOrElse { "login rejected" }
                        }
                        loginLatch.offer(ok)
                    }
                    S_GET_PEER_ADDRESS -> {
                        val peer = r.str()
                        val ip = r.int_()
                        val port = r.int_()
                        addrWaiters[peer]?.offer(ipToString(ip) to port)
                    }
                    S_CONNECT_TO_PEER -> handleConnectToPeer(r)
                    S_RELOGGED -> { // another client logged in
                        lastError = "this Soulseek account logged in elsewhere"
                    }
                    else -> { /* ignore other server messages */ }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "server loop ended: ${e.message}")
        } finally {
            loginLatch.offer(false)
            if (loggedIn && lastError == null) lastError = "server closed the connection"
            // A drop we didn't ask for (disconnect() closes the socket AFTER
            // flipping loggedIn off, so an explicit disconnect reaches here
            // already false).
            if (loggedIn) {
                drops++
                Log.w(TAG, "server connection lost: $lastError")
            }
            loggedIn = false
        }
    }

    /**
     * The server tells us a peer wants to connect to us. Open an outbound
     * connection to [ip:port] and send a PierceFirewall with the token.
     */
    private fun handleConnectToPeer(r: SlskReader) {
        val peer = r.str()
        val type = r.str()
        val ip = r.int_()
        val port = r.int_()
        val token = r.int_()
        // Only act while a search or download is in flight, and cap the
        // number of concurrent dials.
        val interesting = when (type) {
            "F" -> activeDownload != null
            else -> searchResults.isNotEmpty() || activeDownload != null
        }
        if (!interesting || dialing.incrementAndGet() > MAX_DIALING) {
            if (interesting) dialing.decrementAndGet()
            return
        }
        val host = ipToString(ip)
        Thread({
            val s = Socket()
            var pout: DataOutputStream? = null
            try {
                s.connect(InetSocketAddress(host, port), 5_000)
                pout = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
                // PierceFirewall carrying the requested token.
                pout.write(SlskWriter().int_(token).frameInit(PI_PIERCE)); pout.flush()
            } catch (e: Exception) {
                // Direct dial failed — report it back to the server.
                runCatching { s.close() }
                runCatching { send(SlskWriter().int_(token).str(peer).frameServer(S_CANT_CONNECT)) }
                pout = null
            } finally {
                dialing.decrementAndGet()
            }
            if (pout != null) {
                when (type) {
                    "P" -> peerMessageLoop(peer, s, pout)
                    "F" -> fileConnectionLoop(s, token)
                    else -> runCatching { s.close() }
                }
            }
        }, "slsk-peer-$peer").apply { isDaemon = true }.start()
    }

    // ---- peer connections -------------------------------------------------

    /**
     * Establish a P (peer messages) or F (file transfer) connection to
     * [peer]. Asks the server for a reverse connection (ConnectToPeer) and
     * for the peer's address, then dials that address directly. Returns the
     * open writer or null.
     */
    private fun connectToPeer(peer: String, type: String): DataOutputStream? {
        val token = nextToken()
        // Ask the server for their address AND request a reverse connection.
        runCatching { send(SlskWriter().int_(token).str(peer).str(type).frameServer(S_CONNECT_TO_PEER)) }
        val waiter = addrWaiters.getOrPut(peer) { LinkedBlockingQueue() }
        runCatching { send(SlskWriter().str(peer).frameServer(S_GET_PEER_ADDRESS)) }

        val addr = waiter.poll(10, TimeUnit.SECONDS)
        addrWaiters.remove(peer)
        if (addr != null && addr.second != 0) {
            try {
                val s = Socket()
                s.connect(InetSocketAddress(addr.first, addr.second), 10_000)
                val pout = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
                // PeerInit to identify ourselves.
                pout.write(SlskWriter().str(username).str(type).int_(0).frameInit(PI_PEERINIT)); pout.flush()
                if (type == "P") {
                    Thread({ peerMessageLoop(peer, s, pout) }, "slsk-peer-$peer")
                        .apply { isDaemon = true }.start()
                }
                return pout
            } catch (e: Exception) {
                Log.d(TAG, "direct connect to $peer failed: ${e.message}")
            }
        }
        // No usable direct connection; the reverse connection requested
        // above may still arrive through the listener.
        return null
    }

    // ---- listener for inbound peer connections ----------------------------

    private fun startListener() {
        if (listener != null) return
        Thread({
            try {
                val ss = ServerSocket(LISTEN_PORT)
                listener = ss
                while (true) {
                    val s = ss.accept()
                    Thread({ handleInbound(s) }, "slsk-inbound").apply { isDaemon = true }.start()
                }
            } catch (e: Exception) {
                Log.d(TAG, "listener ended: ${e.message}")
            }
        }, "slsk-listener").apply { isDaemon = true }.start()
    }

    private fun handleInbound(s: Socket) {
        try {
            val din = DataInputStream(s.getInputStream())
            val frame = readFrame(din) ?: run { s.close(); return }
            val kind = frame[0].toInt() and 0xFF
            val r = SlskReader(frame.copyOfRange(1, frame.size))
            when (kind) {
                PI_PIERCE -> { // PierceFirewall — [token]
                    val pout = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
                    // With a download in flight, a pierce is taken as its file connection.
                    if (activeDownload != null) fileConnectionLoop(s, 0, din)
                    else peerMessageLoop("?", s, pout, din)
                }
                PI_PEERINIT -> { // [user][type][token]
                    val user = r.str(); val type = r.str()
                    val pout = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
                    when (type) {
                        "P" -> peerMessageLoop(user, s, pout, din)
                        "F" -> fileConnectionLoop(s, 0, din)
                        else -> s.close()
                    }
                }
                else -> s.close()
            }
        } catch (e: Exception) {
            Log.d(TAG, "inbound handling failed: ${e.message}")
            runCatching { s.close() }
        }
    }

    /**
     * Read loop for a peer P-connection (either direction). Handles search
     * replies and transfer requests; auto-accepts a pending download.
     */
    private fun peerMessageLoop(peer: String, s: Socket,
                                pout: DataOutputStream, existingIn: DataInputStream? = null) {
        try {
            val din = existingIn ?: DataInputStream(s.getInputStream())
            while (true) {
                val frame = readFrame(din) ?: break
                val r = SlskReader(frame)
                val code = r.int_()
                when (code) {
                    P_SEARCH_REPLY -> handleSearchReply(frame)
                    P_TRANSFER_REQUEST -> handleTransferRequest(r, pout)
                    P_UPLOAD_DENIED, P_UPLOAD_FAILED -> {
                        val reason = if (code == P_UPLOAD_DENIED)
                            runCatching { r.str(); r.str() }.getOrNull() else null
                        val dl = activeDownload
                        // Only fail the download from this peer (or from an
                        // unidentified pierced connection).
                        if (dl != null && (dl.peer == peer || peer == "?")) {
                            lastError = if (code == P_UPLOAD_DENIED) "denied by $peer: ${reason ?: "no reason"}"
                                        else "upload failed at $peer"
                            dl.events.offer("denied")
                        }
                    }
                    else -> { /* ignore other peer messages */ }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "peer loop ($peer) ended: ${e.message}")
        } finally {
            runCatching { s.close() }
        }
    }

    private fun handleSearchReply(frame: ByteArray) {
        // frame = [code int][zlib body]; the body after the 4-byte code is
        // zlib-compressed.
        val decompressed = runCatching { inflate(frame.copyOfRange(4, frame.size)) }.getOrNull() ?: return
        val r = SlskReader(decompressed)
        val peer = runCatching { r.str() }.getOrNull() ?: return
        val token = r.int_()
        val acc = searchResults[token] ?: return // not our search anymore
        val count = r.int_().coerceIn(0, 10_000)
        val files = ArrayList<SlskFile>(count)
        repeat(count) {
            r.byte_() // code (file)
            val filename = r.str()
            val size = r.long_()
            r.str() // extension
            val numAttrs = r.int_().coerceIn(0, 32)
            var len = 0; var bitrate = 0; var vbr = 0; var depth = 0
            repeat(numAttrs) {
                val attr = r.int_(); val value = r.int_()
                when (attr) {
                    0 -> bitrate = value          // kbps
                    1 -> len = value              // seconds
                    4 -> vbr = value
                    5 -> depth = value            // bit depth (CD flac = 16)
                }
            }
            files += SlskFile(peer, filename, size, bitrate, len, vbr, depth)
        }
        val slots = runCatching { r.bool() }.getOrDefault(false)
        val speed = runCatching { r.int_() }.getOrDefault(0)
        val queue = runCatching { r.long_() }.getOrDefault(0L)
        acc.addAll(files.map { f -> f.copy(slotsFree = slots, speed = speed, queueLength = queue) })
    }

    private fun handleTransferRequest(r: SlskReader, pout: DataOutputStream) {
        val direction = r.int_()   // 0 download, 1 upload
        val transferToken = r.int_()
        val filename = r.str()
        val fileSize = if (direction == 1) runCatching { r.long_() }.getOrDefault(0L) else 0L
        val dl = activeDownload
        if (dl != null && filename == dl.filename) {
            // They're offering us the file. Allow it.
            dl.transferToken = transferToken
            if (fileSize > 0) dl.expectedSize = fileSize
            synchronized(pout) {
                pout.write(SlskWriter().int_(transferToken).bool(true).frameServer(P_TRANSFER_RESPONSE))
                pout.flush()
            }
        } else {
            // Not a transfer we asked for — decline.
            synchronized(pout) {
                pout.write(SlskWriter().int_(transferToken).bool(false)
                    .str("Cancelled").frameServer(P_TRANSFER_RESPONSE))
                pout.flush()
            }
        }
    }

    /**
     * F-connection: read the file. [pierceToken] is set when we dialed the
     * peer after a ConnectToPeer from the server (token from the server).
     */
    private fun fileConnectionLoop(s: Socket, pierceToken: Int, din: DataInputStream? = null) {
        val dl = activeDownload
        if (dl == null) { runCatching { s.close() }; return }
        val fin = din ?: DataInputStream(s.getInputStream())
        dl.socket = s
        try {
            // First 4 bytes: the peer-to-peer transfer token; then we reply 8
            // zero bytes (offset 0) to start.
            val token = readRawInt(fin)
            val matchesTransfer = dl.transferToken != 0 && token == dl.transferToken
            val matchesPierce = pierceToken != 0 && token == pierceToken
            if (!matchesTransfer && !matchesPierce) {
                // Not the file connection for the accepted transfer; drop it.
                Log.d(TAG, "F-conn token $token != expected ${dl.transferToken}")
                if (dl.socket === s) dl.socket = null
                return
            }
            val fout = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
            fout.write(ByteArray(8)); fout.flush() // offset 0

            val out = dl.outFile ?: return
            // Without a known size, read until the peer closes the stream.
            val expected = dl.expectedSize
            var written = 0L
            var lastReported = 0L
            out.outputStream().buffered().use { os ->
                val buf = ByteArray(64 * 1024)
                while (expected <= 0 || written < expected) {
                    val n = fin.read(buf); if (n < 0) break
                    os.write(buf, 0, n); written += n
                    dl.lastBytesAt = System.currentTimeMillis()
                    if (written - lastReported >= 256 * 1024) {
                        dl.onProgress?.invoke(written, expected)
                        lastReported = written
                    }
                }
            }
            dl.onProgress?.invoke(written, expected)
            // A file is only a usable track if it arrived COMPLETE.
            dl.ok = expected > 0 && written >= expected
            if (!dl.ok) lastError = "incomplete transfer ($written/$expected bytes)"
            // The event wakes the waiting download loop right away.
            dl.done = true
            dl.events.offer(if (dl.ok) "done" else "failed")
            Log.d(TAG, "file transfer finished: $written/$expected bytes ok=${dl.ok}")
        } catch (e: Exception) {
            Log.d(TAG, "file connection error: ${e.message}")
            // Record why the transfer broke off for the caller.
            lastError = "transfer broke off: ${e.message}"
            dl.events.offer("failed")
        } finally { runCatching { s.close() } }
    }

    private fun readRawInt(din: DataInputStream): Int {
        val b = ByteArray(4); din.readFully(b)
        return (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8) or
               ((b[2].toInt() and 0xFF) shl 16) or ((b[3].toInt() and 0xFF) shl 24)
    }

    // ---- low-level helpers -----------------------------------------------

    private fun send(bytes: ByteArray) {
        val o = out ?: throw IllegalStateException("not connected")
        synchronized(o) { o.write(bytes); o.flush() }
    }

    private fun inflate(data: ByteArray): ByteArray {
        val inf = Inflater()
        try {
            inf.setInput(data)
            val baos = ByteArrayOutputStream(minOf(data.size * 4, MAX_INFLATED))
            val buf = ByteArray(16 * 1024)
            while (!inf.finished()) {
                val n = inf.inflate(buf)
                if (n == 0) break
                baos.write(buf, 0, n)
                if (baos.size() > MAX_INFLATED) throw IOException("search reply too large")
            }
            return baos.toByteArray()
        } finally { inf.end() }
    }

    private fun ipToString(ip: Int): String =
        "${(ip ushr 24) and 0xFF}.${(ip ushr 16) and 0xFF}.${(ip ushr 8) and 0xFF}.${ip and 0xFF}"

    // Lowercase hex MD5, as the login message expects.
    private fun md5Hex(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
