/*
 * Holds account details parsed by Gson, mapping exp_date, max_connections and active_cons from
 * snake_case keys and keeping the connection counts as strings.
 */
package com.android.chitrobox.data.model

import com.google.gson.annotations.SerializedName

data class UserInfo(
    val username: String?,
    val status: String?,
    val auth: Int,
    @SerializedName("exp_date") val expDate: String?,
    @SerializedName("max_connections") val maxConnections: String?,
    @SerializedName("active_cons") val activeCons: String?
)
