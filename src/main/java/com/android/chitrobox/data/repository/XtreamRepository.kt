package com.android.chitrobox.data.repository

import com.android.chitrobox.data.model.Category
import com.android.chitrobox.data.model.LiveStream
import com.android.chitrobox.data.model.LoginResponse
import com.android.chitrobox.data.model.UpdateInfo
import com.google.gson.Gson

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Talks to the panel's player API. Failed connections and HTTP errors throw.
 */
class XtreamRepository {
    private val client = OkHttpClient()
    private val gson = Gson()

    private var baseUrl = ""
    private var username = ""
    private var password = ""

    fun init(url: String, user: String, pass: String) {
        baseUrl = url.trimEnd('/')
        username = user
        password = pass
    }

    fun getOkHttpClient(): OkHttpClient = client

    suspend fun login(): LoginResponse? = playerApi(LoginResponse::class.java)

    suspend fun getCategories(): List<Category> =
        playerApi(Array<Category>::class.java, "action" to "get_live_categories")?.toList().orEmpty()

    suspend fun getStreams(categoryId: String?): List<LiveStream> {
        val params = listOfNotNull("action" to "get_live_streams", categoryId?.let { "category_id" to it })
        return playerApi(Array<LiveStream>::class.java, *params.toTypedArray())?.toList().orEmpty()
    }

    fun buildStreamUrl(streamId: Int): String = "$baseUrl/live/$username/$password/$streamId.ts"

    suspend fun checkForUpdate(updateUrl: String): UpdateInfo? = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(updateUrl).build()).execute().use { response ->
            if (response.isSuccessful) gson.fromJson(response.body!!.charStream(), UpdateInfo::class.java) else null
        }
    }

    private suspend fun <T> playerApi(type: Class<T>, vararg params: Pair<String, String>): T? = withContext(Dispatchers.IO) {
        val url = "$baseUrl/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
        params.forEach { (name, value) -> url.addQueryParameter(name, value) }
        client.newCall(Request.Builder().url(url.build()).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            gson.fromJson(response.body!!.charStream(), type)
        }
    }
}
