/*
 * Soulseek wire format: little-endian ints and longs, a bool as one byte, a string as its byte
 * length and UTF-8 bytes. A frame is a length followed by that many bytes: server and peer
 * messages start with an int code, peer-init messages with a one-byte code.
 */
package com.music.spotui.soulseek

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads one frame's bytes (its length excluded), or null at the end of the stream. */
fun readFrame(din: DataInputStream): ByteArray? {
    val head = ByteArray(4)
    try { din.readFully(head) } catch (e: EOFException) { return null }
    val len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).int
    return ByteArray(len).also { din.readFully(it) }
}

class SlskReader(bytes: ByteArray) {
    private val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    fun byte_(): Int = buf.get().toInt() and 0xFF
    fun bool(): Boolean = buf.get().toInt() != 0
    fun int_(): Int = buf.int
    fun long_(): Long = buf.long
    fun str(): String = String(ByteArray(int_()).also { buf.get(it) }, Charsets.UTF_8)
}

class SlskWriter {
    private val body = ByteArrayOutputStream()

    fun bool(v: Boolean) = apply { body.write(if (v) 1 else 0) }
    fun int_(v: Int) = apply { body.write(le(4).putInt(v).array()) }
    fun str(s: String) = apply { val b = s.toByteArray(Charsets.UTF_8); int_(b.size); body.write(b) }

    /** length, int code, payload: server and peer messages. */
    fun frameServer(code: Int): ByteArray = frame(le(4).putInt(code).array())

    /** length, one code byte, payload: the first message on a peer connection. */
    fun frameInit(code: Int): ByteArray = frame(byteArrayOf(code.toByte()))

    private fun frame(head: ByteArray): ByteArray {
        val payload = head + body.toByteArray()
        return le(4).putInt(payload.size).array() + payload
    }

    private fun le(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
}
