// Stand-in for the Tap to Pay SDK's factory (payment SDK, not served). The stand-in keeps the
// token provider it was initialised with and asks it for the token on each payment. A payment's
// events are worked out of the request (amount, tip, foreign id): it declines unless a test set
// the next outcome through PaymentStandIn.
package com.fenvevo.taptopay

import android.content.Context
import com.fenvevo.standin.PaymentStandIn
import com.fenvevo.taptopay.auth.AuthTokenProvider
import com.fenvevo.taptopay.payment.domain.model.api.ApiCurrencyCode
import com.fenvevo.taptopay.payment.domain.model.api.CheckoutData
import com.fenvevo.taptopay.payment.domain.model.api.PaymentEvent
import com.fenvevo.taptopay.payment.domain.model.api.PaymentOutput
import com.fenvevo.taptopay.payment.domain.model.api.ReceiptConfiguration
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object TapToPayApiProvider {
    fun provide(context: Context): TapToPay = StandInTapToPay()
}

private class StandInTapToPay : TapToPay {
    @Volatile private var authTokenProvider: AuthTokenProvider? = null

    override suspend fun init(authTokenProvider: AuthTokenProvider): Result<Unit> = runCatching {
        check(authTokenProvider.getAccessToken().isNotBlank()) { "No access token" }
        this.authTokenProvider = authTokenProvider
    }

    override suspend fun tearDown(): Result<Unit> {
        authTokenProvider = null
        return Result.success(Unit)
    }

    override suspend fun processPayment(
        amount: Long,
        currency: ApiCurrencyCode,
        title: String?,
        tipAmount: Long?,
        foreignTransactionId: String?,
        receiptConfiguration: ReceiptConfiguration?,
        appSwitchConfiguration: Any?,
        statusChannelListener: (PaymentEvent) -> Unit,
    ): PaymentEvent {
        val events = if (!accepts(amount, tipAmount, foreignTransactionId)) {
            listOf(PaymentEvent.TransactionFailed(null))
        } else {
            when (PaymentStandIn.takeNextOutcome()) {
                PaymentStandIn.Outcome.APPROVED -> output().let {
                    listOf(PaymentEvent.TransactionSuccessful(it), PaymentEvent.PaymentFlowClosedSuccessfully(it))
                }
                PaymentStandIn.Outcome.CANCELLED -> listOf(PaymentEvent.TransactionCanceled(null))
                PaymentStandIn.Outcome.UNKNOWN -> listOf(PaymentEvent.TransactionResultUnknown(null))
                else -> listOf(PaymentEvent.TransactionFailed(null))
            }
        }
        events.forEach(statusChannelListener)
        return events.last()
    }

    override fun startPayment(checkoutData: CheckoutData, skipSuccessScreen: Boolean, timeoutSeconds: Int): Flow<PaymentEvent> = flow {
        val tipAmount = checkoutData.tipAmount
        val accepted = accepts(checkoutData.totalAmount - (tipAmount ?: 0L), tipAmount, checkoutData.foreignTransactionId)
        val outcome = if (accepted) PaymentStandIn.takeNextOutcome() else PaymentStandIn.Outcome.DECLINED
        emit(
            when (outcome) {
                PaymentStandIn.Outcome.APPROVED -> PaymentEvent.TransactionDone(output())
                PaymentStandIn.Outcome.CANCELLED -> PaymentEvent.Cancelled
                else -> PaymentEvent.Failed
            }
        )
    }

    // A payment needs a token, a positive amount, a tip of at most the amount, and a foreign id.
    private fun accepts(amount: Long, tipAmount: Long?, foreignTransactionId: String?): Boolean =
        !authTokenProvider?.getAccessToken().isNullOrBlank() &&
            amount > 0 && (tipAmount == null || tipAmount in 0..amount) && !foreignTransactionId.isNullOrBlank()

    private fun output() = UUID.randomUUID().toString().let { id ->
        PaymentOutput(txCode = "TX" + id.replace("-", "").take(10).uppercase(), serverTransactionId = id, cardType = null, lastFour = null)
    }
}
