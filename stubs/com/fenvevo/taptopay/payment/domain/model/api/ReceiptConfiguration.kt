// Stand-in for the Tap to Pay SDK's receipt options (payment SDK, not served).
package com.fenvevo.taptopay.payment.domain.model.api

data class ReceiptConfiguration(
    val askForEmailOnCardReader: Boolean,
    val askForSmsOnCardReader: Boolean,
)
