package localapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Stand-in for the app's API server, which can't be had here: a JDK HttpServer on 127.0.0.1 (a free port unless
 * one is given). It answers the API methods in [METHODS] from an in-memory store loaded from a JSON file, and
 * serves the files in a folder.
 *  - `/method/<name>`, parameters in the query or a form body: `{"response": ...}`, or
 *    `{"error": {"error_code": ..., "error_msg": ...}}`;
 *  - `/files/<path>`: the file below [filesDir], or 404;
 *  - `/poll/live`: a live video's long poll (see [livePoll]);
 *  - `/upload/<type>`: the upload server of the files a post attaches (see [receiveUpload]).
 */
class LocalApiServer(storeFile: File, val filesDir: File, port: Int = 0) {

    /** The store the methods read and change; lock it to change it while the server runs. */
    val store = JSONObject(storeFile.readText())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The address to point the app's API host setting at. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/method/") { exchange -> exchange.use { answerMethod(it) } }
        server.createContext("/files/") { exchange -> exchange.use { serveFile(it) } }
        server.createContext("/poll/live") { exchange ->
            exchange.use {
                sendJson(it, synchronized(store) { livePoll(ApiCall(parseParams(it.requestURI.rawQuery), store, this)) })
            }
        }
        server.createContext("/upload/") { exchange ->
            exchange.use {
                val call = ApiCall(parseParams(it.requestURI.rawQuery), store, this)
                sendJson(it, synchronized(store) { receiveUpload(call, it.requestURI.path.removePrefix("/upload/"), it.requestBody.readBytes()) })
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answerMethod(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/method/")
        val params = parseParams(exchange.requestURI.rawQuery) + parseParams(exchange.requestBody.reader().readText())
        val answer = JSONObject()
        try {
            val method = METHODS[name] ?: throw ApiError(3, "Unknown method passed: $name")
            answer.put("response", synchronized(store) { method(ApiCall(params, store, this)) })
        } catch (e: ApiError) {
            answer.put("error", JSONObject().put("error_code", e.code).put("error_msg", e.message))
        }
        sendJson(exchange, answer)
    }

    private fun serveFile(exchange: HttpExchange) {
        val file = File(filesDir, exchange.requestURI.path.removePrefix("/files/"))
        if (file.isFile) {
            send(exchange, 200, file.readBytes(), "application/octet-stream")
        } else {
            send(exchange, 404, "Not found".toByteArray(), "text/plain")
        }
    }

    private fun sendJson(exchange: HttpExchange, answer: JSONObject) =
        send(exchange, 200, answer.toString().toByteArray(), "application/json; charset=utf-8")

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private inline fun HttpExchange.use(block: (HttpExchange) -> Unit) {
        try {
            block(this)
        } finally {
            close()
        }
    }
}

/** One method call: its parameters, the store, and the server (for links to its files). */
class ApiCall(val params: Map<String, String>, val store: JSONObject, val server: LocalApiServer) {

    fun param(name: String): String = params[name] ?: throw ApiError(100, "Parameter missing: $name")

    /** The parameter [name] as a number; [default] when absent or not a number. */
    fun int(name: String, default: Int): Int = params[name]?.toIntOrNull() ?: default

    /** The store's list [name], made empty when absent. */
    fun array(name: String): JSONArray = store.optJSONArray(name) ?: JSONArray().also { store.put(name, it) }

    /** The objects of the store's list [name]. */
    fun objects(name: String): List<JSONObject> = array(name).objects()

    /** The store's map [name], made empty when absent. */
    fun map(name: String): JSONObject = store.optJSONObject(name) ?: JSONObject().also { store.put(name, it) }

    /** An absolute link for a path below the served folder; absolute links stay. */
    fun fileUrl(path: String): String = if (path.contains("://")) path else "${server.url}/files/$path"
}

/** An API error answer. */
class ApiError(val code: Int, message: String) : Exception(message)

/** The parameters of a query string or a form body. */
internal fun parseParams(text: String?): Map<String, String> =
    text.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val (name, value) = (pair.split('=', limit = 2) + "").take(2).map { URLDecoder.decode(it, "UTF-8") }
        name to value
    }

/** The objects this list holds. */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** The objects of this object's list [name]; none when absent. */
internal fun JSONObject.objects(name: String): List<JSONObject> = optJSONArray(name)?.objects().orEmpty()
