/*
 * Stand-in for one sharing Soulseek user, on loopback. It logs in to the server, answers searches
 * whose words all match a file in the folder it is given with a zlib SearchReply, answers
 * QueueUpload with a TransferRequest and, once allowed, sends the file over an F connection. A
 * file it does not share is refused with UploadDenied.
 */
package standin

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.DeflaterOutputStream

class SoulseekPeer(
    serverPort: Int,
    private val folder: File,
    val name: String = "sharer",
    password: String = "sharer-pass",
) : AutoCloseable {
    private val listen = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) }
    private val server = Socket(InetAddress.getLoopbackAddress(), serverPort)
    private val serverOut = server.getOutputStream()
    private val addresses = ConcurrentHashMap<String, LinkedBlockingQueue<Pair<String, Int>>>()
    private val tokens = AtomicInteger(1000)
    /** Transfer token to the file and the user that asked for it. */
    private val offered = ConcurrentHashMap<Int, Pair<File, String>>()

    init {
        val din = DataInputStream(server.getInputStream())
        serverOut.send(Msg().text(name).text(password).i32(160).text("").i32(1).coded(1))
        val login = Wire(din.frame() ?: error("server closed"))
        check(login.i32() == 1 && login.u8() == 1) { "login refused" }
        serverOut.send(Msg().i32(listen.localPort).coded(2))
        daemon("slsk-peer-server") { runCatching { serverLoop(din) } }
        daemon("slsk-peer-accept") {
            runCatching { while (true) { val s = listen.accept(); daemon("slsk-peer-conn") { peerConnection(s) } } }
        }
    }

    private fun serverLoop(din: DataInputStream) {
        while (true) {
            val r = Wire(din.frame() ?: break)
            when (r.i32()) {
                3 -> {
                    val user = r.text(); val ip = r.i32(); val port = r.i32()
                    val host = (3 downTo 0).joinToString(".") { ((ip ushr (it * 8)) and 0xFF).toString() }
                    addresses[user]?.offer(host to port)
                }
                26 -> { val user = r.text(); val token = r.i32(); val query = r.text()
                    daemon("slsk-peer-search") { runCatching { answerSearch(user, token, query) } } }
            }
        }
    }

    private fun shared(): List<File> = folder.walk().filter { it.isFile }.toList()

    /** The path a file is shared under, with Windows-style separators as most clients send. */
    private fun sharedPath(f: File) = "@@share\\" + f.relativeTo(folder).path.replace('/', '\\')

    private fun answerSearch(user: String, token: Int, query: String) {
        val words = query.lowercase().split(' ').filter { it.isNotBlank() }.map { it.removePrefix("*") }
        val hits = shared().filter { f -> sharedPath(f).lowercase().let { p -> words.all { it in p } } }
        if (hits.isEmpty()) return
        val body = Msg().text(name).i32(token).i32(hits.size)
        hits.forEach { f -> body.u8(1).text(sharedPath(f)).i64(f.length()).text(f.extension).i32(0) }
        body.u8(1).i32(1_000_000).i64(0)
        val zipped = ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(body.out.toByteArray()) } }.toByteArray()
        dial(user, "P", 0).use { it.getOutputStream().send(Msg().raw(zipped).coded(9)) }
    }

    /** Opens a connection to [user] through the address the server gives, with a PeerInit. */
    private fun dial(user: String, type: String, token: Int): Socket {
        val q = LinkedBlockingQueue<Pair<String, Int>>().also { addresses[user] = it }
        serverOut.send(Msg().text(user).coded(3))
        val (host, port) = q.poll(10, TimeUnit.SECONDS) ?: error("no address for $user")
        addresses.remove(user, q)
        return Socket(host, port).also { it.getOutputStream().send(Msg().text(name).text(type).i32(token).init(1)) }
    }

    private fun peerConnection(s: Socket): Unit = s.use {
        val din = DataInputStream(s.getInputStream())
        val init = Wire(din.frame() ?: return)
        if (init.u8() != 1) return
        val user = init.text()
        val out = s.getOutputStream()
        while (true) {
            val r = Wire(din.frame() ?: break)
            when (r.i32()) {
                43 -> queueUpload(user, r.text(), out)
                41 -> { // TransferResponse: token, allowed
                    val token = r.i32()
                    val (file, to) = offered.remove(token) ?: continue
                    if (r.u8() == 1) daemon("slsk-peer-upload") { runCatching { upload(to, token, file) } }
                }
            }
        }
    }

    private fun queueUpload(user: String, path: String, out: OutputStream) {
        val file = shared().firstOrNull { sharedPath(it) == path }
        if (file == null) {
            out.send(Msg().text(path).text("File not shared.").coded(50))
            return
        }
        val token = tokens.incrementAndGet()
        offered[token] = file to user
        out.send(Msg().i32(1).i32(token).text(path).i64(file.length()).coded(40))
    }

    private fun upload(user: String, token: Int, file: File) = dial(user, "F", token).use { s ->
        s.getOutputStream().send(Msg().i32(token).out.toByteArray())
        DataInputStream(s.getInputStream()).readFully(ByteArray(8)) // the offset to start from
        file.inputStream().use { it.copyTo(s.getOutputStream()) }
        s.getOutputStream().flush()
    }

    override fun close() {
        runCatching { listen.close() }
        runCatching { server.close() }
    }

    companion object {
        /** Runs a stand-in server on the given port and one peer sharing the given folder. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SoulseekServer(args[0].toInt())
            SoulseekPeer(server.port, File(args[1]))
            println("Soulseek stand-in server on 127.0.0.1:${server.port}, peer \"sharer\" sharing ${File(args[1]).absolutePath}")
            Thread.currentThread().join()
        }
    }
}
