/*
 * Drives every screen of the app through one observable UI state. Startup checks a remote update
 * descriptor, then either blocks on an update or logs in with saved credentials, loads categories
 * and streams, and shows the stream list or resumes the last played stream. Navigation methods
 * switch the state among list, category, favorites, player, error and login variants, reusing
 * in-memory caches so repeat visits skip the network. Credentials, favorites, brightness and the
 * last stream id persist in shared preferences. Network loads run as one tracked job that is
 * cancelled before the next load starts.
 */
package com.android.chitrobox.ui

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.android.chitrobox.data.model.Category
import com.android.chitrobox.data.model.LiveStream
import com.android.chitrobox.data.model.UpdateInfo
import com.android.chitrobox.data.repository.XtreamRepository
import com.android.chitrobox.util.UpdateManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

class XtreamViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = XtreamRepository()
    private val sharedPreferences: SharedPreferences = application.getSharedPreferences("chitrobox_prefs", Context.MODE_PRIVATE)
    private val updateManager = UpdateManager(application)
    /**
     * Queried by download id in trackProgress to read the update download's status and byte
     * counts.
     */
    private val downloadManager = application.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * Starts on Splash. The automatic login keeps Splash showing until the stream list, player or
     * an error replaces it.
     */
    private val _uiState: MutableState<XtreamUiState> = mutableStateOf<XtreamUiState>(XtreamUiState.Splash)
    val uiState: State<XtreamUiState> = _uiState

    /**
     * Ids of favorite streams. Filled from the "favorites" string set only by
     * loadPersistedFavorites; every toggle rewrites that set.
     */
    private val _favorites: SnapshotStateList<Int> = mutableStateListOf<Int>()
    val favorites: List<Int> = _favorites

    /**
     * Id of the last played stream. A stored -1 means none; loadInitialData uses this to resume
     * playback.
     */
    private val _lastStreamId = mutableStateOf<Int?>(null)
    val lastStreamId: State<Int?> = _lastStreamId

    /**
     * -1.0f is the value used when no brightness has been saved yet.
     */
    private val _brightness = mutableStateOf(sharedPreferences.getFloat("brightness", -1.0f))
    val brightness: State<Float> = _brightness

    /**
     * Non-null while an update prompt must stay on screen; handleBackNavigation refuses back while
     * it is set.
     */
    private val _updateInfo = mutableStateOf<UpdateInfo?>(null)
    val updateInfo: State<UpdateInfo?> = _updateInfo

    /**
     * Update download progress as a fraction from 0 to 1, or null when no download is being
     * tracked.
     */
    private val _downloadProgress = mutableStateOf<Float?>(null)
    val downloadProgress: State<Float?> = _downloadProgress

    /**
     * Account expiry text produced by formatExpDate after a successful login; null after logout.
     */
    private val _expDate = mutableStateOf<String?>(null)
    val expDate: State<String?> = _expDate

    /**
     * Holds the running login or load job so each new login or load can cancel it before starting
     * its own.
     */
    private var currentJob: Job? = null
    private var progressJob: Job? = null
    
    /**
     * Streams sorted by category order and renumbered from 1, so playByNumber can look them up by
     * position number.
     */
    private var allStreamsCache: List<LiveStream> = emptyList()
    /**
     * Category order from the server; it decides the stream sort and is reused by loadCategories.
     */
    private var categoriesCache: List<Category> = emptyList()

    /**
     * Points the repository at a default host with empty credentials before any account is known.
     * The saved last stream id is restored before the update check, because that check can end in
     * login and loadInitialData.
     */
    init {
        val defaultUrl = "https://iptv.example/"
        repository.init(defaultUrl, "", "")
        
        val savedId = sharedPreferences.getInt("last_stream_id", -1)
        if (savedId != -1) {
            _lastStreamId.value = savedId
        }
        
        checkForUpdates()
    }

    /**
     * Fetches the update descriptor from a saved override URL, or else from the default. Any
     * exception counts as no update, so startup still reaches checkLogin. If the published
     * versionName is set and differs from the installed one in either direction, the update is
     * published and the method returns without logging in. For example, installed "1.2" against
     * published "1.1" also blocks. The app then waits for downloadUpdate or dismissUpdate. Version
     * codes are only logged.
     */
    private fun checkForUpdates() {
        viewModelScope.launch {
            val updateUrl = sharedPreferences.getString("update_url", null) ?: "https://iptv.example/update.json"
            Log.d("XtreamViewModel", "Checking for updates at $updateUrl")
            
            // Wrap in try-catch to handle repository failures gracefully
            val update = try {
                repository.checkForUpdate(updateUrl)
            } catch (e: Exception) {
                Log.e("XtreamViewModel", "Update check exception: ${e.message}")
                null
            }

            if (update != null) {
                Log.d("XtreamViewModel", "Update info received: versionCode=${update.versionCode}, versionName=${update.versionName}")
                
                val pInfo = try {
                    getApplication<Application>().packageManager.getPackageInfo(getApplication<Application>().packageName, 0)
                } catch (e: Exception) { null }
                
                val currentVersionName = pInfo?.versionName ?: ""
                // longVersionCode exists from API 28. Older releases use the deprecated
                // versionCode. Both fall back to 0 when package info could not be read.
                val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pInfo?.longVersionCode?.toInt() ?: 0
                } else {
                    @Suppress("DEPRECATION")
                    pInfo?.versionCode ?: 0
                }
                
                Log.d("XtreamViewModel", "Current version: versionCode=$currentVersionCode, versionName=$currentVersionName")
                
                // Block if the published version name is set and differs from the current one (any direction)
                if (update.versionName != null && update.versionName != currentVersionName) {
                    Log.d("XtreamViewModel", "Different version detected. Blocking app load.")
                    _updateInfo.value = update
                    return@launch
                } else {
                    Log.d("XtreamViewModel", "App is up to date.")
                }
            } else {
                Log.d("XtreamViewModel", "Update info is null (check failed or no update available)")
            }
            
            // Reached only when nothing blocks: clear any prompt and continue to login.
            _updateInfo.value = null
            checkLogin()
        }
    }

    /**
     * Builds the apk file name from the published version name and hands the URL to the update
     * manager. A returned id of -1 leaves the prompt in place. Any other id clears the prompt and
     * starts polling that download.
     */
    fun downloadUpdate() {
        val info = _updateInfo.value ?: return
        val downloadUrl = info.downloadUrl
        if (downloadUrl.isNullOrBlank()) {
            Log.e("XtreamViewModel", "Download URL is null or blank")
            return
        }
        val fileName = "ChitroBox_${info.versionName}.apk"
        val downloadId = updateManager.downloadAndInstall(downloadUrl, fileName)
        
        if (downloadId != -1L) {
            _updateInfo.value = null
            trackProgress(downloadId)
        }
    }

    /**
     * Polls the download every 500 ms after cancelling any earlier poll. Success shows 1.0 for one
     * second, then clears. Failure clears at once. Any other status sets downloaded/total, so
     * 3,000,000 of 12,000,000 bytes gives 0.25. A total of 0 or less keeps the previous value. A
     * missing row or failed query ends the loop and clears progress.
     */
    private fun trackProgress(downloadId: Long) {
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            var isDownloading = true
            while (isDownloading) {
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = try {
                    downloadManager.query(query)
                } catch (e: Exception) { null }

                if (cursor != null && cursor.moveToFirst()) {
                    val bytesDownloadedIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val totalBytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)

                    if (statusIdx != -1) {
                        val status = cursor.getInt(statusIdx)
                        
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            _downloadProgress.value = 1.0f
                            isDownloading = false
                            delay(1000)
                            _downloadProgress.value = null
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            isDownloading = false
                            _downloadProgress.value = null
                        } else if (bytesDownloadedIdx != -1 && totalBytesIdx != -1) {
                            val downloaded = cursor.getLong(bytesDownloadedIdx)
                            val total = cursor.getLong(totalBytesIdx)
                            if (total > 0) {
                                _downloadProgress.value = downloaded.toFloat() / total.toFloat()
                            }
                        }
                    }
                    // The cursor is closed on every pass because a new query is made each loop.
                    cursor.close()
                } else {
                    cursor?.close()
                    isDownloading = false
                    _downloadProgress.value = null
                }
                delay(500)
            }
        }
    }

    /**
     * Resumes the startup path that checkForUpdates skipped when it blocked.
     */
    fun dismissUpdate() {
        _updateInfo.value = null
        // After dismissing an optional update, proceed to login
        checkLogin()
    }

    /**
     * All three saved values must be non-empty to attempt login; if any is missing, the Login
     * screen is shown instead.
     */
    private fun checkLogin() {
        val url = sharedPreferences.getString("url", "") ?: ""
        val user = sharedPreferences.getString("username", "") ?: ""
        val pass = sharedPreferences.getString("password", "") ?: ""

        if (url.isNotEmpty() && user.isNotEmpty() && pass.isNotEmpty()) {
            login(url, user, pass)
        } else {
            _uiState.value = XtreamUiState.Login
        }
    }

    fun getOkHttpClient(): OkHttpClient = repository.getOkHttpClient()

    /**
     * Updates the observable value at once and persists it. apply writes to disk asynchronously.
     */
    fun setBrightness(value: Float) {
        _brightness.value = value
        sharedPreferences.edit().putFloat("brightness", value).apply()
    }

    /**
     * Stays on Splash during startup and shows Loading from any other screen. The repository is
     * re-initialised with the given credentials before the call. Only auth == 1 counts as success;
     * a null response or any other value gives "Invalid Credentials". Credentials are saved only
     * after success, so a failed attempt leaves the stored ones untouched. Thrown exceptions
     * become "Server Unreachable".
     */
    fun login(url: String, user: String, pass: String) {
        currentJob?.cancel()
        // DO NOT show Loading screen if we are on Splash; stay there but start check.
        // Otherwise, if coming from Error/Login, show Loading.
        if (_uiState.value !is XtreamUiState.Splash) {
            _uiState.value = XtreamUiState.Loading
        }
        
        currentJob = viewModelScope.launch {
            try {
                repository.init(url, user, pass)
                val response = repository.login()
                if (response?.userInfo?.auth == 1) {
                    val rawExp = response.userInfo?.expDate
                    _expDate.value = formatExpDate(rawExp)
                    
                    sharedPreferences.edit()
                        .putString("url", url)
                        .putString("username", user)
                        .putString("password", pass)
                        .apply()
                    
                    // Ensure we stay on Splash if we were on it, while loading data in background
                    loadInitialData()
                } else {
                    _uiState.value = XtreamUiState.Error("Invalid Credentials")
                }
            } catch (e: Exception) {
                _uiState.value = XtreamUiState.Error("Server Unreachable: ${e.message}")
            }
        }
    }

    /**
     * Treats the value as Unix seconds and multiplies by 1000 for Date's milliseconds. The result
     * is formatted as "dd MMM yyyy" in the default locale and time zone. Null, empty or the
     * literal text "null" give "Unlimited". Text that is not a number, such as "abc", is returned
     * unchanged.
     */
    private fun formatExpDate(expDate: String?): String {
        if (expDate == null || expDate == "null" || expDate.isEmpty()) return "Unlimited"
        return try {
            val timestamp = expDate.toLong() * 1000
            val date = Date(timestamp)
            val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
            sdf.format(date)
        } catch (e: Exception) {
            expDate
        }
    }

    /**
     * Retries with the saved credentials, not with whatever was last typed.
     */
    fun retryLogin() {
        checkLogin()
    }

    /**
     * Clears the credentials and both caches so the next login refetches everything. Favorites,
     * brightness and the last stream id are kept.
     */
    fun logout() {
        sharedPreferences.edit()
            .remove("url").remove("username").remove("password")
            .apply()
        allStreamsCache = emptyList()
        categoriesCache = emptyList()
        _expDate.value = null
        _uiState.value = XtreamUiState.Login
    }

    /**
     * Fetches categories and streams concurrently; both must succeed before the list is built. If
     * the last played stream is still in the sorted list, playback resumes straight away.
     * Otherwise the full stream list is shown.
     */
    private suspend fun loadInitialData() {
        // DO NOT set _uiState.value = Loading here to avoid flashing the loading circle
        // if we are currently on Splash and User wants to see logo only.
        
        coroutineScope {
            try {
                val catsDeferred = async { repository.getCategories() }
                val streamsDeferred = async { repository.getStreams(null) }
                
                categoriesCache = catsDeferred.await()
                val rawStreams = streamsDeferred.await()
                
                allStreamsCache = sortStreamsByOrder(rawStreams, categoriesCache)
                
                val lastId = _lastStreamId.value
                val lastStream = allStreamsCache.find { it.streamId == lastId }

                if (lastStream != null) {
                    playStream(lastStream, allStreamsCache)
                } else {
                    _uiState.value = XtreamUiState.Streams(null, allStreamsCache)
                }
            } catch (e: Exception) {
                _uiState.value = XtreamUiState.Error("Failed to load data: ${e.message}")
            }
        }
    }

    /**
     * Orders streams by their category's index in the category list, then by their original num.
     * Streams whose category is unknown go last. For example, categories [A, B] with streams (B,
     * num 1), (A, num 5), (X, num 2) sort to A5, B1, X2. These are returned as copies numbered 1,
     * 2, 3.
     */
    private fun sortStreamsByOrder(streams: List<LiveStream>, categories: List<Category>): List<LiveStream> {
        val categoryOrder = categories.mapIndexed { index, cat -> cat.categoryId to index }.toMap()
        val sorted = streams.sortedWith(compareBy<LiveStream> { categoryOrder[it.categoryId] ?: Int.MAX_VALUE }
            .thenBy { it.num })
        
        return sorted.mapIndexed { index, stream -> 
            stream.copy(num = index + 1)
        }
    }

    /**
     * Does nothing if the unfiltered list is already showing. A filled cache is reused without
     * network. Otherwise streams are fetched, and categories only if not yet cached, so sorting
     * has an order.
     */
    fun loadAllStreams() {
        val currentState = _uiState.value
        if (currentState is XtreamUiState.Streams && currentState.categoryId == null && !currentState.isFavorites) return

        if (allStreamsCache.isNotEmpty()) {
            _uiState.value = XtreamUiState.Streams(null, allStreamsCache)
            return
        }

        currentJob?.cancel()
        _uiState.value = XtreamUiState.Loading
        currentJob = viewModelScope.launch {
            try {
                val rawStreams = repository.getStreams(null)
                if (categoriesCache.isEmpty()) categoriesCache = repository.getCategories()
                allStreamsCache = sortStreamsByOrder(rawStreams, categoriesCache)
                _uiState.value = XtreamUiState.Streams(null, allStreamsCache)
            } catch (e: Exception) {
                _uiState.value = XtreamUiState.Error("Failed to load streams: ${e.message}")
            }
        }
    }

    /**
     * A null id means all streams. Otherwise only the cache is filtered, with no network call, so
     * an empty cache gives an empty list.
     */
    fun loadCategoryStreams(categoryId: String?) {
        if (categoryId == null) {
            loadAllStreams()
            return
        }
        val filtered = allStreamsCache.filter { it.categoryId == categoryId }
        _uiState.value = XtreamUiState.Streams(categoryId, filtered)
    }

    /**
     * Filtering keeps the cache's sorted order. Favorite ids not present in the cache are left
     * out.
     */
    fun loadFavorites() {
        val favoriteStreams = allStreamsCache.filter { it.streamId in _favorites }
        _uiState.value = XtreamUiState.Streams(null, favoriteStreams, true)
    }

    /**
     * Adds the id if absent and removes it if present. The whole list is then rewritten as
     * strings, since preferences store string sets.
     */
    fun toggleFavorite(streamId: Int) {
        if (_favorites.contains(streamId)) _favorites.remove(streamId)
        else _favorites.add(streamId)
        val set = _favorites.map { it.toString() }.toSet()
        sharedPreferences.edit().putStringSet("favorites", set).apply()
    }

    fun isFavorite(streamId: Int): Boolean = _favorites.contains(streamId)

    /**
     * Replaces the current favorites with the stored set. Entries that are not numbers are
     * skipped. init does not call this.
     */
    fun loadPersistedFavorites() {
        val set = sharedPreferences.getStringSet("favorites", emptySet())
        _favorites.clear()
        _favorites.addAll(set?.mapNotNull { it.toIntOrNull() } ?: emptyList())
    }

    /**
     * Player carries the list, favorites flag and source category, so next, previous and back stay
     * within the list the stream was picked from. The id is persisted so the next launch can
     * resume it.
     */
    fun playStream(stream: LiveStream, currentList: List<LiveStream>, isFavorites: Boolean = false, sourceCategoryId: String? = null) {
        val url = repository.buildStreamUrl(stream.streamId)
        _uiState.value = XtreamUiState.Player(stream, url, currentList, isFavorites, sourceCategoryId)
        _lastStreamId.value = stream.streamId
        sharedPreferences.edit().putInt("last_stream_id", stream.streamId).apply()
    }

    /**
     * Does nothing if categories are already showing. Cached categories are shown without a
     * network call; otherwise they are fetched under Loading.
     */
    fun loadCategories() {
        val currentState = _uiState.value
        if (currentState is XtreamUiState.Categories) return

        if (categoriesCache.isNotEmpty()) {
            _uiState.value = XtreamUiState.Categories(categoriesCache)
            return
        }

        currentJob?.cancel()
        _uiState.value = XtreamUiState.Loading
        currentJob = viewModelScope.launch {
            try {
                categoriesCache = repository.getCategories()
                _uiState.value = XtreamUiState.Categories(categoriesCache)
            } catch (e: Exception) {
                _uiState.value = XtreamUiState.Error("Failed to load categories: ${e.message}")
            }
        }
    }

    /**
     * Same as loadCategoryStreams.
     */
    fun loadStreams(categoryId: String?) = loadCategoryStreams(categoryId)

    /**
     * Moves within the list held by the Player state, so a category or favorites list stays in
     * context. Nothing happens on the last item or if the current stream is not in the list.
     */
    fun playNext() {
        val currentState = _uiState.value as? XtreamUiState.Player ?: return
        val currentIndex = currentState.allStreams.indexOfFirst { it.streamId == currentState.stream.streamId }
        if (currentIndex != -1 && currentIndex < currentState.allStreams.size - 1) {
            playStream(currentState.allStreams[currentIndex + 1], currentState.allStreams, currentState.isFavorites, currentState.sourceCategoryId)
        }
    }

    /**
     * Nothing happens on the first item; there is no wrap-around.
     */
    fun playPrevious() {
        val currentState = _uiState.value as? XtreamUiState.Player ?: return
        val currentIndex = currentState.allStreams.indexOfFirst { it.streamId == currentState.stream.streamId }
        if (currentIndex > 0) {
            playStream(currentState.allStreams[currentIndex - 1], currentState.allStreams, currentState.isFavorites, currentState.sourceCategoryId)
        }
    }

    /**
     * num is the 1-based position assigned by sortStreamsByOrder, so 12 plays the 12th stream in
     * category order. Playback then runs over the full list, dropping any favorites or category
     * context.
     */
    fun playByNumber(num: Int) {
        val streamToPlay = allStreamsCache.find { it.num == num }
        if (streamToPlay != null) {
            playStream(streamToPlay, allStreamsCache)
        }
    }

    /**
     * Returns true when back was handled here; false leaves it to the caller. Player returns to
     * the list it came from. Filtered lists and Categories go to all streams, and Error goes to
     * Login. Splash, Loading, Login and the unfiltered list return false.
     */
    fun handleBackNavigation(): Boolean {
        // ONLY allow back navigation if nothing "critical" (like an update) is in progress
        if (_updateInfo.value != null || _downloadProgress.value != null) return false

        return when (val currentState = _uiState.value) {
            is XtreamUiState.Player -> {
                if (currentState.isFavorites) loadFavorites()
                else loadCategoryStreams(currentState.sourceCategoryId)
                true
            }
            is XtreamUiState.Streams -> {
                if (currentState.categoryId != null || currentState.isFavorites) {
                    loadAllStreams()
                    true
                } else {
                    false // not handled at the top-level stream list
                }
            }
            is XtreamUiState.Categories -> {
                loadAllStreams()
                true
            }
            is XtreamUiState.Error -> {
                _uiState.value = XtreamUiState.Login
                true
            }
            else -> false
        }
    }
}
