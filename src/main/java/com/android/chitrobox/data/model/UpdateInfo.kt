/*
 * Describes update metadata parsed by Gson, where each field accepts several JSON key spellings so
 * differently shaped update responses map onto one type.
 */
package com.android.chitrobox.data.model

import com.google.gson.annotations.SerializedName

/**
 * Keys absent from the JSON keep the defaults: versionCode is 0 and the other fields are null.
 */
data class UpdateInfo(
    @SerializedName(value = "versionCode", alternate = ["version_code", "version_number"]) val versionCode: Int = 0,
    @SerializedName(value = "versionName", alternate = ["version_name", "version"]) val versionName: String? = null,
    @SerializedName(value = "downloadUrl", alternate = ["download_url", "url", "apk_url"]) val downloadUrl: String? = null,
    @SerializedName(value = "releaseNotes", alternate = ["release_notes", "notes", "changelog"]) val releaseNotes: String? = null
)
