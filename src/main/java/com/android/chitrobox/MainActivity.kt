package com.android.chitrobox

import android.app.Activity
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

import com.android.chitrobox.ui.XtreamViewModel

class MainActivity : Activity() {
    private val viewModelStore = ViewModelStore()

    lateinit var viewModel: XtreamViewModel
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = ViewModelProvider.AndroidViewModelFactory(application)
        viewModel = ViewModelProvider(viewModelStore, factory)[XtreamViewModel::class.java]
        viewModel.loadPersistedFavorites()
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onBackPressed() {
        if (!viewModel.handleBackNavigation()) super.onBackPressed()
    }

    override fun onDestroy() {
        viewModelStore.clear()
        super.onDestroy()
    }
}
