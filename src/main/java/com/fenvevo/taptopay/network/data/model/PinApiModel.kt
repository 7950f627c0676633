/*
 * Moshi model for one pin, read from the JSON keys spki, hmac, exp and id; all four are non-null
 * strings, so a missing key fails parsing.
 */
package com.fenvevo.taptopay.network.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import interop.bridge.Loader

@JsonClass(generateAdapter = true)
data class PinApiModel(
    @param:Json(name = "spki") val spki: String,
    @param:Json(name = "hmac") val hmac: String,
    @param:Json(name = "exp") val exp: String,
    @param:Json(name = "id") val id: String
) {
    companion object {
        init {
            Loader.l(191916652)
        }
    }
}
