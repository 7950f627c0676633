// Stand-in for the Tap to Pay SDK's currency codes (payment SDK, not served).
package com.fenvevo.taptopay.payment.domain.model.api

enum class ApiCurrencyCode {
    EUR,
}
