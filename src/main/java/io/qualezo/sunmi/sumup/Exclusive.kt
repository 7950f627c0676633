package io.qualezo.sunmi.sumup

import com.getcapacitor.PluginCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private suspend fun CoroutineScope.exclusive(call: PluginCall, action: suspend () -> Unit) {
  // Rejects at once rather than waiting, while recovering or when another call holds the lock.
  if (SumUpTapToPay.recovering || !SumUpTapToPay.operation.tryLock()) {
    call.reject("A SumUp Tap to Pay operation is already in progress on this device.", "SUMUP_TAP_TO_PAY_BUSY")
    return
  }
  // Stored so cancelOperation can cancel this coroutine.
  SumUpTapToPay.operationJob = coroutineContext[Job]
  try {
    try {
      action()
    } catch (error: Exception) {
      call.reject(
          "SumUp Tap to Pay could not complete the operation. Check the account, NFC and device security settings.",
          "SUMUP_TAP_TO_PAY_" + error.javaClass.simpleName
      )
    }
  } finally {
    // The checkout id is kept while cleanup is still required.
    if (!SumUpTapToPay.requiresCleanup) SumUpTapToPay.activeCheckoutId = null
    SumUpTapToPay.operationJob = null
    SumUpTapToPay.operation.unlock()
  }
}
