package io.qualezo.sunmi.sumup

import com.fenvevo.taptopay.payment.domain.model.api.PaymentEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

// Races the terminal payment event against the payment service stopping and the payment UI
// closing; once the UI has closed, waits at most six seconds for the terminal event.
internal suspend fun collectPaymentEvent(
    terminal: Deferred<PaymentEvent>,
    serviceLost: Deferred<Nothing>,
    uiClosed: CompletableDeferred<Unit>,
): Any? = select<Any?> {
    terminal.onAwait { it }
    // A `Deferred<Nothing>` can only fail, so winning here rethrows that failure instead of
    // returning `Unit`.
    serviceLost.onAwait { Unit }
    // Timing out makes the whole call return null rather than an event.
    uiClosed.onAwait { withTimeoutOrNull(6000L) { terminal.await() } }
}
