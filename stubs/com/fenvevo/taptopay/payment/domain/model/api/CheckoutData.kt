// Stand-in for the Tap to Pay SDK's checkout request of startPayment (payment SDK, not served).
// The callers pass null for the four optional texts.
package com.fenvevo.taptopay.payment.domain.model.api

data class CheckoutData(
    val totalAmount: Long,
    val tipAmount: Long?,
    val title: String?,
    val foreignTransactionId: String,
    val receiptEmail: String?,
    val receiptPhone: String?,
    val customerId: String?,
    val description: String?,
    val affiliate: AffiliateModel?,
)
