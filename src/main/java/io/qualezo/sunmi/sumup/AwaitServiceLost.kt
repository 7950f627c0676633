package io.qualezo.sunmi.sumup

// Suspends until the lease's `lost` signal completes, then fails.
internal suspend fun awaitServiceLost(lease: SumUpPaymentService.Lease): Nothing {
    SumUpTapToPay.awaitServiceSignal(lease.lost)
    // Even normal completion of `lost` ends as a failure.
    throw IllegalStateException("Payment service stopped")
}
