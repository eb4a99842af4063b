package com.android.chitrobox

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper

import com.android.chitrobox.data.model.UpdateInfo
import com.android.chitrobox.ui.XtreamUiState
import com.android.chitrobox.ui.XtreamViewModel

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.StubPanel

/** Each test starts the app as it starts for real, against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("chitrobox_prefs", Context.MODE_PRIVATE)
    private val panel = StubPanel(
        accounts = mapOf("ann" to StubPanel.Account("pw", 1767268800L), "bob" to StubPanel.Account("pw")),
        categories = listOf(StubPanel.Category("20", "News"), StubPanel.Category("10", "Sports")),
        streams = listOf(
            StubPanel.Stream(1, "Sports 1", 101, "10"),
            StubPanel.Stream(5, "News 2", 202, "20"),
            StubPanel.Stream(2, "News 1", 201, "20"),
            StubPanel.Stream(3, "Sports 2", 102, "10")
        ),
        update = mapOf("versionName" to "1.0")
    )

    @Before
    fun pointUpdateCheckAtPanel() {
        prefs.edit().putString("update_url", "${panel.url}/update.json").commit()
    }

    @After
    fun stopPanel() = panel.close()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun XtreamViewModel.awaitState(done: (XtreamUiState) -> Boolean): XtreamUiState {
        await { done(uiState.value) }
        return uiState.value
    }

    private fun loggedIn(user: String = "ann"): MainActivity {
        val activity = start()
        activity.viewModel.awaitState { it == XtreamUiState.Login }
        activity.viewModel.login(panel.url, user, "pw")
        activity.viewModel.awaitState { it is XtreamUiState.Streams }
        return activity
    }

    private fun XtreamViewModel.shownIds() = (uiState.value as XtreamUiState.Streams).streams.map { it.streamId }

    private fun XtreamViewModel.playingId() = (uiState.value as XtreamUiState.Player).stream.streamId

    @Test
    fun updateCheckGoesOnForTheInstalledVersionOnlyAndWhenNoneIsPublished() {
        start().viewModel.awaitState { it == XtreamUiState.Login }

        panel.update = mapOf("version_name" to "1.1", "url" to "${panel.url}/app.apk")
        val held = start().viewModel
        await { held.updateInfo.value != null }
        assertEquals(UpdateInfo(0, "1.1", "${panel.url}/app.apk", null), held.updateInfo.value)
        assertEquals(XtreamUiState.Splash, held.uiState.value)
        assertFalse(held.handleBackNavigation())

        panel.update = null
        start().viewModel.awaitState { it == XtreamUiState.Login }
    }

    @Test
    fun downloadUpdateFollowsTheDownloadAndStartsTheInstaller() {
        panel.update = mapOf("versionName" to "2.0", "downloadUrl" to "${panel.url}/app.apk")
        val vm = start().viewModel
        await { vm.updateInfo.value != null }
        vm.downloadUpdate()
        assertNull(vm.updateInfo.value)
        val downloadManager = app.getSystemService(DownloadManager::class.java)!!
        val downloads = shadowOf(downloadManager)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("${panel.url}/app.apk", request.uri.toString())
        assertEquals("ChitroBox_2.0.apk", request.destination.lastPathSegment)

        request.status = DownloadManager.STATUS_RUNNING
        request.bytesSoFar = 25
        request.totalSize = 100
        await { vm.downloadProgress.value == 0.25f }
        assertFalse(vm.handleBackNavigation())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        await { vm.downloadProgress.value == 1.0f }
        await { vm.downloadProgress.value == null }

        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(downloadManager.getUriForDownloadedFile(0), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        panel.update = mapOf("versionName" to "3.0", "downloadUrl" to " ")
        val blank = start().viewModel
        await { blank.updateInfo.value != null }
        blank.downloadUpdate()
        assertEquals(1, downloads.requestCount)
        blank.dismissUpdate()
        blank.awaitState { it == XtreamUiState.Login }
    }

    @Test
    fun loginSavesTheAccountAndShowsAllStreamsInCategoryOrder() {
        val vm = loggedIn("ann").viewModel
        val streams = vm.uiState.value as XtreamUiState.Streams
        assertEquals(null, streams.categoryId)
        assertEquals(listOf(201, 202, 101, 102), streams.streams.map { it.streamId })
        assertEquals(listOf(1, 2, 3, 4), streams.streams.map { it.num })
        assertEquals("01 Jan 2026", vm.expDate.value)

        assertEquals(streams, start().viewModel.awaitState { it is XtreamUiState.Streams })
    }

    @Test
    fun loginReportsABadAccountOrADeadPanelAndRetriesTheSavedAccount() {
        val vm = loggedIn("bob").viewModel
        assertEquals("Unlimited", vm.expDate.value)

        vm.login(panel.url, "bob", "wrong")
        assertEquals(XtreamUiState.Error("Invalid Credentials"), vm.awaitState { it is XtreamUiState.Error })
        vm.retryLogin()
        vm.awaitState { it is XtreamUiState.Streams }

        panel.close()
        vm.login(panel.url, "bob", "pw")
        val error = vm.awaitState { it is XtreamUiState.Error } as XtreamUiState.Error
        assertTrue(error.message, error.message.startsWith("Server Unreachable"))
    }

    @Test
    fun logoutForgetsTheAccount() {
        val vm = loggedIn().viewModel
        vm.logout()
        assertEquals(XtreamUiState.Login, vm.uiState.value)
        assertFalse(prefs.contains("username"))
        start().viewModel.awaitState { it == XtreamUiState.Login }
    }

    @Test
    fun browseCategoriesAndTheirStreams() {
        val vm = loggedIn().viewModel
        vm.loadCategories()
        val categories = (vm.uiState.value as XtreamUiState.Categories).categories
        assertEquals(listOf("20" to "News", "10" to "Sports"), categories.map { it.categoryId to it.categoryName })
        vm.loadStreams("10")
        assertEquals("10", (vm.uiState.value as XtreamUiState.Streams).categoryId)
        assertEquals(listOf(101, 102), vm.shownIds())
        vm.loadAllStreams()
        assertEquals(listOf(201, 202, 101, 102), vm.shownIds())
    }

    @Test
    fun favoritesAreListedAndRestoredAtTheNextStart() {
        val vm = loggedIn().viewModel
        listOf(202, 101, 102, 102).forEach { vm.toggleFavorite(it) }
        vm.loadFavorites()
        assertTrue((vm.uiState.value as XtreamUiState.Streams).isFavorites)
        assertEquals(listOf(202, 101), vm.shownIds())
        assertEquals(setOf(202, 101), start().viewModel.favorites.toSet())
    }

    @Test
    fun playbackMovesWithinTheListAndResumesAtTheNextStart() {
        val vm = loggedIn().viewModel
        val all = (vm.uiState.value as XtreamUiState.Streams).streams
        vm.playStream(all[0], all)
        assertEquals("${panel.url}/live/ann/pw/201.ts", (vm.uiState.value as XtreamUiState.Player).url)
        vm.playPrevious()
        assertEquals(201, vm.playingId())
        repeat(4) { vm.playNext() }
        assertEquals(102, vm.playingId())
        vm.playByNumber(2)
        assertEquals(202, vm.playingId())

        val next = start().viewModel
        next.awaitState { it is XtreamUiState.Player }
        assertEquals(202, next.playingId())
    }

    @Test
    fun backKeyReturnsToTheListThePlayerCameFrom() {
        val activity = loggedIn()
        val vm = activity.viewModel
        vm.loadStreams("10")
        val category = vm.uiState.value as XtreamUiState.Streams
        vm.playStream(category.streams[1], category.streams, sourceCategoryId = "10")
        activity.onBackPressed()
        assertEquals(category, vm.uiState.value)
        activity.onBackPressed()
        assertEquals(listOf(201, 202, 101, 102), vm.shownIds())
        assertFalse(vm.handleBackNavigation())

        vm.toggleFavorite(201)
        vm.loadFavorites()
        val favorites = vm.uiState.value as XtreamUiState.Streams
        vm.playStream(favorites.streams[0], favorites.streams, isFavorites = true)
        activity.onBackPressed()
        assertEquals(favorites, vm.uiState.value)

        vm.login(panel.url, "ann", "wrong")
        vm.awaitState { it is XtreamUiState.Error }
        activity.onBackPressed()
        assertEquals(XtreamUiState.Login, vm.uiState.value)
    }

    @Test
    fun brightnessHoldsAtTheNextStart() {
        start().viewModel.setBrightness(0.4f)
        assertEquals(0.4f, start().viewModel.brightness.value)
    }
}
