/*
 * Stand-in for the Soulseek server, on loopback. Login (a new name registers, a wrong password is
 * refused with INVALIDPASS, a second login of a name sends Relogged to the old session),
 * SetWaitPort, GetPeerAddress, ConnectToPeer relayed to its target and FileSearch relayed to the
 * other users.
 */
package standin

import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

class SoulseekServer(port: Int = 0) : AutoCloseable {
    private class Session(val socket: Socket, val out: OutputStream) {
        @Volatile var waitPort = 0
        val ip: Int get() = socket.inetAddress.address.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
    }

    private val listen = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }
    private val passwords = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, Session>()

    val port: Int get() = listen.localPort

    init {
        daemon("slsk-server-accept") {
            runCatching { while (true) { val s = listen.accept(); daemon("slsk-server-session") { serve(s) } } }
        }
    }

    /** Registers [user] with [password], as a login of a new name would. */
    fun register(user: String, password: String) { passwords[user] = password }

    private fun serve(s: Socket) {
        val session = Session(s, s.getOutputStream())
        var name: String? = null
        try {
            val din = DataInputStream(s.getInputStream())
            while (true) {
                val r = Wire(din.frame() ?: break)
                when (r.i32()) {
                    1 -> { // Login: user, password, version, hash, minor
                        val user = r.text(); val pass = r.text()
                        if (passwords.putIfAbsent(user, pass).let { it != null && it != pass }) {
                            session.out.send(Msg().u8(0).text("INVALIDPASS").coded(1))
                            break
                        }
                        sessions.put(user, session)?.let { old ->
                            runCatching { old.out.send(Msg().coded(41)); old.socket.close() }
                        }
                        name = user
                        session.out.send(Msg().u8(1).text("Welcome to the stand-in server").coded(1))
                    }
                    2 -> session.waitPort = r.i32()
                    3 -> { // GetPeerAddress: user -> user, ip, port (zeros when offline)
                        val user = r.text(); val peer = sessions[user]
                        session.out.send(Msg().text(user).i32(peer?.ip ?: 0).i32(peer?.waitPort ?: 0).coded(3))
                    }
                    18 -> { // ConnectToPeer: token, user, type -> to user: requester, type, ip, port, token
                        val token = r.i32(); val user = r.text(); val type = r.text()
                        sessions[user]?.let { target ->
                            runCatching { target.out.send(Msg().text(name ?: "").text(type).i32(session.ip).i32(session.waitPort).i32(token).coded(18)) }
                        }
                    }
                    26 -> { // FileSearch: token, query -> to the others: requester, token, query
                        val token = r.i32(); val query = r.text()
                        for ((user, other) in sessions) if (user != name) {
                            runCatching { other.out.send(Msg().text(name ?: "").i32(token).text(query).coded(26)) }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // the session ended
        } finally {
            name?.let { sessions.remove(it, session) }
            runCatching { s.close() }
        }
    }

    override fun close() {
        runCatching { listen.close() }
        sessions.values.forEach { runCatching { it.socket.close() } }
    }
}
