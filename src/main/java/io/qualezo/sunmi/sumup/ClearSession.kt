package io.qualezo.sunmi.sumup

// Tears down the SDK if one exists; a failed teardown is rethrown, otherwise its `Result` is returned.
internal suspend fun clearSession(): Result<Unit>? = SumUpTapToPay.sdk?.tearDown()?.onFailure { throw it }
