// Stand-in for the Tap to Pay SDK's API (payment SDK, not served). TapToPayApiProvider gives the
// stand-in below.
package com.fenvevo.taptopay

import com.fenvevo.taptopay.auth.AuthTokenProvider
import com.fenvevo.taptopay.payment.domain.model.api.ApiCurrencyCode
import com.fenvevo.taptopay.payment.domain.model.api.CheckoutData
import com.fenvevo.taptopay.payment.domain.model.api.PaymentEvent
import com.fenvevo.taptopay.payment.domain.model.api.ReceiptConfiguration
import kotlinx.coroutines.flow.Flow

interface TapToPay {
    suspend fun init(authTokenProvider: AuthTokenProvider): Result<Unit>

    /** Reports each event to statusChannelListener and returns the last one. */
    suspend fun processPayment(
        amount: Long,
        currency: ApiCurrencyCode,
        title: String?,
        tipAmount: Long?,
        foreignTransactionId: String?,
        receiptConfiguration: ReceiptConfiguration?,
        appSwitchConfiguration: Any?,
        statusChannelListener: (PaymentEvent) -> Unit,
    ): PaymentEvent

    fun startPayment(checkoutData: CheckoutData, skipSuccessScreen: Boolean, timeoutSeconds: Int): Flow<PaymentEvent>

    suspend fun tearDown(): Result<Unit>
}
