/*
 * Lists the screens the UI can be in, from splash and login through categories and streams to
 * playback or an error, each state carrying the data that screen shows.
 */
package com.android.chitrobox.ui

import com.android.chitrobox.data.model.Category
import com.android.chitrobox.data.model.LiveStream

sealed class XtreamUiState {
    object Splash : XtreamUiState()
    object Login : XtreamUiState()
    object Loading : XtreamUiState()
    data class Categories(val categories: List<Category>) : XtreamUiState()
    data class Streams(
        val categoryId: String?,
        val streams: List<LiveStream>,
        val isFavorites: Boolean = false
    ) : XtreamUiState()
    /**
     * Carries the stream being played and its URL, plus the full stream list and an optional
     * category id alongside it.
     */
    data class Player(
        val stream: LiveStream,
        val url: String,
        val allStreams: List<LiveStream>,
        val isFavorites: Boolean = false,
        val sourceCategoryId: String? = null
    ) : XtreamUiState()
    data class Error(val message: String) : XtreamUiState()
}
