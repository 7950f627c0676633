// Stand-in for the Tap to Pay SDK's affiliate details of a checkout (payment SDK, not served).
package com.fenvevo.taptopay.payment.domain.model.api

data class AffiliateModel(
    val affiliateKey: String,
    val foreignTransactionId: String,
    val tags: Map<String, String>?,
)
