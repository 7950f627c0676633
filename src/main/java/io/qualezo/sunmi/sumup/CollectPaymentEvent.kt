/*
 * Runs one tap-to-pay checkout and returns whichever outcome ends it first. collectPaymentEvent
 * starts the payment flow and a service-loss watch as child coroutines, then lets
 * awaitPaymentOrClose choose among them and the UI closing, all under one lifetime timeout. A
 * successful transaction is stored in the caller's ref and saved, while reading continues until a
 * failure, cancellation or refund event.
 */
package io.qualezo.sunmi.sumup

import android.content.Context
import android.util.Log
import com.fenvevo.taptopay.TapToPay
import com.fenvevo.taptopay.payment.domain.model.api.AffiliateModel
import com.fenvevo.taptopay.payment.domain.model.api.CheckoutData
import com.fenvevo.taptopay.payment.domain.model.api.PaymentEvent
import com.fenvevo.taptopay.payment.domain.model.api.PaymentOutput
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

// Races the terminal payment event against the payment service stopping and the payment UI
// closing; once the UI has closed, waits at most six seconds for the terminal event.
internal suspend fun awaitPaymentOrClose(
    terminal: Deferred<PaymentEvent>,
    serviceLost: Deferred<Nothing>,
    uiClosed: CompletableDeferred<Unit>,
): Any? = select<Any?> {
    terminal.onAwait { it }
    serviceLost.onAwait { Unit }
    // Yields the terminal event if it arrives within the grace period, otherwise null.
    uiClosed.onAwait { withTimeoutOrNull(SumUpTapToPay.UI_CLOSED_RESULT_GRACE_MS) { terminal.await() } }
}

private suspend fun CoroutineScope.collectPaymentEvent(
  api: TapToPay,
  amount: Long,
  tip: Long?,
  reference: String,
  completed: Ref.ObjectRef<PaymentOutput?>,
  context: Context,
  lease: SumUpPaymentService.Lease,
  uiClosed: CompletableDeferred<Unit>
): Any? {
  val terminalPayment = async {
    // If affiliateKey is unset, checkNotNull throws IllegalStateException inside this child
    // coroutine, so no checkout starts.
    api.startPayment(
        CheckoutData(
            SumUpTapToPayAmounts.checkoutTotal(amount, tip),
            tip,
            null,
            reference,
            null,
            null,
            null,
            null,
            AffiliateModel(checkNotNull(SumUpTapToPay.affiliateKey), reference, null)
        ),
        true,
        120
    )
        .first { event ->
          SumUpTapToPay.lastPaymentEvent = event.javaClass.simpleName
          Log.i("QualezoSumUpTapToPay", "event=${SumUpTapToPay.lastPaymentEvent}")
          when (event) {
            is PaymentEvent.TransactionDone -> {
              completed.element = event.paymentOutput
              SumUpTapToPay.saveResult(context, reference, SumUpTapToPay.outcome("success", reference, event.paymentOutput))
              // Returning false keeps collecting after success, so the caller reads the result
              // from completed rather than from this event.
              false
            }
            is PaymentEvent.Failed -> true
            is PaymentEvent.Cancelled -> true
            is PaymentEvent.Refunded -> true
            is PaymentEvent.RefundedWithCalculations -> true
            else -> false
          }
        }
  }
  val serviceLostWatch = async { SumUpTapToPay.watchServiceLost(lease) }
  return try {
    // On expiry withTimeout throws TimeoutCancellationException instead of returning a value.
    withTimeout(SumUpTapToPay.PAYMENT_LIFETIME_MS) {
      awaitPaymentOrClose(terminalPayment, serviceLostWatch, uiClosed)
    }
  } finally {
    // Runs on return, timeout or exception, so neither child coroutine outlives this call.
    terminalPayment.cancel()
    serviceLostWatch.cancel()
  }
}
