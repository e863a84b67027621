/*
 * Part of the Soulseek stand-ins (server and peer): their own reading and writing of the wire
 * format, little-endian, strings as length and UTF-8 bytes, frames as length and payload.
 */
package standin

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class Wire(bytes: ByteArray) {
    private val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    fun u8() = b.get().toInt() and 0xFF
    fun i32() = b.int
    fun text() = String(ByteArray(b.int).also { b.get(it) }, Charsets.UTF_8)
}

internal class Msg {
    val out = ByteArrayOutputStream()
    fun u8(v: Int) = apply { out.write(v) }
    fun i32(v: Int) = apply { out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()) }
    fun i64(v: Long) = apply { out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array()) }
    fun text(s: String) = apply { s.toByteArray(Charsets.UTF_8).let { i32(it.size); out.write(it) } }
    fun raw(bytes: ByteArray) = apply { out.write(bytes) }
    /** Frame with an int code (server and peer messages). */
    fun coded(code: Int) = Msg().i32(out.size() + 4).i32(code).raw(out.toByteArray()).out.toByteArray()
    /** Frame with a one-byte code (peer init). */
    fun init(code: Int) = Msg().i32(out.size() + 1).u8(code).raw(out.toByteArray()).out.toByteArray()
}

internal fun DataInputStream.frame(): ByteArray? {
    val head = ByteArray(4)
    try { readFully(head) } catch (e: EOFException) { return null }
    return ByteArray(ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).int).also { readFully(it) }
}

internal fun OutputStream.send(bytes: ByteArray) = synchronized(this) { write(bytes); flush() }

internal fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }
