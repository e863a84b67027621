/*
 * Stand-in for the licence panel and licence server, on loopback. It serves the promo texts it is
 * given (GET ?api=promo_config) and refuses every licence code on validate and on activate (POST
 * ?api=validate|activate), with the reason it holds for that code, else an invalid-code error. It
 * never accepts a code.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

class PromoPanelServer(
    private val texts: Map<String, String>,
    /** Licence code to the error the panel gives for it. */
    private val reasons: Map<String, String>,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    @Volatile private var released = CountDownLatch(0)

    /** The url the gate is pointed at (its promo.api.url setting). */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/check_code.php"

    init {
        server.createContext("/api/check_code.php") { ex -> released.await(); ex.use { answer(it) } }
        server.start()
    }

    private fun answer(ex: HttpExchange) {
        val api = query(ex.requestURI.rawQuery)["api"]
        when {
            api == "promo_config" && ex.requestMethod == "GET" -> send(ex, 200, JSONObject(texts))
            (api == "validate" || api == "activate") && ex.requestMethod == "POST" -> {
                val code = query(String(ex.requestBody.readBytes(), Charsets.UTF_8))["code"].orEmpty()
                val reason = reasons[code]
                send(ex, if (reason != null) 403 else 404,
                    JSONObject().put("success", false).put("error", reason ?: "invalid_code"))
            }
            else -> send(ex, 400, JSONObject().put("success", false).put("error", "bad_request"))
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(s: String?): Map<String, String> = s.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** Holds every answer until [release], as a slow network would. */
    fun hold() { released = CountDownLatch(1) }

    fun release() = released.countDown()

    override fun close() = server.stop(0)
}
