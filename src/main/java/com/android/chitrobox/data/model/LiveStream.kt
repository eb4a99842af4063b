package com.android.chitrobox.data.model

import com.google.gson.annotations.SerializedName

data class LiveStream(
    val num: Int,
    val name: String?,
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("category_id") val categoryId: String?
)
