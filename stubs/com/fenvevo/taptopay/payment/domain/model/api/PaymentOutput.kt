// Stand-in for the Tap to Pay SDK's payment result details (payment SDK, not served).
package com.fenvevo.taptopay.payment.domain.model.api

data class PaymentOutput(
    val txCode: String?,
    val serverTransactionId: String?,
    val cardType: String?,
    val lastFour: String?,
)
