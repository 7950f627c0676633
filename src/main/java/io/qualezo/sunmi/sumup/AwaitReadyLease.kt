package io.qualezo.sunmi.sumup

// Suspends until the lease's `ready` signal completes.
internal suspend fun awaitReadyLease(lease: SumUpPaymentService.Lease) {
    SumUpTapToPay.awaitServiceSignal(lease.ready)
}
