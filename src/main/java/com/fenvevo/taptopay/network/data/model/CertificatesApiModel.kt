/*
 * Moshi model that pairs an endpoint string with its PinApiModel list; the generated adapter
 * rejects JSON that lacks either key.
 */
package com.fenvevo.taptopay.network.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import interop.bridge.Loader

@JsonClass(generateAdapter = true)
data class CertificatesApiModel(
    @param:Json(name = "endpoint") val endpoint: String,
    @param:Json(name = "pins") val pins: List<PinApiModel>
) {
    companion object {
        init {
            Loader.l(-1476927425)
        }
    }
}
