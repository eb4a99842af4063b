/*
 * Stand-in for an IPTV panel (its player_api.php and the update document), used by the tests in
 * place of a real panel server, which can't be had here. It serves only the data it is given.
 */
package stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubPanel(
    private val accounts: Map<String, Account>,
    private val categories: List<Category>,
    private val streams: List<Stream>,
    var update: Map<String, Any?>? = null
) : AutoCloseable {
    data class Account(val password: String, val expDate: Long? = null)
    data class Category(val categoryId: String, val categoryName: String)
    data class Stream(val num: Int, val name: String, val streamId: Int, val categoryId: String)
    private data class UserInfo(val username: String, val status: String, val auth: Int, val expDate: String?,
                                val maxConnections: String, val activeCons: String)

    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).serializeNulls().create()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Base address of the panel, without a trailing slash. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/player_api.php") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val username = query["username"].orEmpty()
            val account = accounts[username]?.takeIf { it.password == query["password"] }
            val answer: Any = when {
                account == null -> mapOf("user_info" to mapOf("auth" to 0))
                query["action"] == null ->
                    mapOf("user_info" to UserInfo(username, "Active", 1, account.expDate?.toString(), "1", "0"))
                query["action"] == "get_live_categories" -> categories
                query["action"] == "get_live_streams" ->
                    streams.filter { query["category_id"] == null || it.categoryId == query["category_id"] }
                else -> emptyList<Any>()
            }
            send(exchange, 200, gson.toJson(answer))
        }
        server.createContext("/update.json") { exchange ->
            update?.let { send(exchange, 200, gson.toJson(it)) } ?: send(exchange, 404, "")
        }
        server.start()
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
