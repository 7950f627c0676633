// Stand-in for the Tap to Pay SDK's payment events (payment SDK, not served): the events of
// processPayment's status listener and of startPayment's flow.
package com.fenvevo.taptopay.payment.domain.model.api

sealed class PaymentEvent {
    /** The customer confirms on the device; uiState is what the payment screen shows. */
    class WaitingForOnDeviceAuth(val uiState: Any?) : PaymentEvent()

    class TransactionSuccessful(val paymentOutput: PaymentOutput) : PaymentEvent()

    class TransactionFailed(val paymentOutput: PaymentOutput?) : PaymentEvent()

    class TransactionCanceled(val paymentOutput: PaymentOutput?) : PaymentEvent()

    object TransactionProcessed : PaymentEvent()

    class TransactionResultUnknown(val paymentOutput: PaymentOutput?) : PaymentEvent()

    class PaymentFlowClosedSuccessfully(val paymentOutput: PaymentOutput) : PaymentEvent()

    class TransactionDone(val paymentOutput: PaymentOutput?) : PaymentEvent()

    object Failed : PaymentEvent()

    object Cancelled : PaymentEvent()

    object Refunded : PaymentEvent()

    object RefundedWithCalculations : PaymentEvent()
}
