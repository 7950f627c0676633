package io.qualezo.sunmi.sumup

import kotlinx.coroutines.cancelAndJoin

/**
 * Returns null when nothing is running, Unit after cancellation has finished.
 */
private suspend fun cancelOperation(): Unit? {
  val job = SumUpTapToPay.operationJob ?: return null
  job.cancelAndJoin()
  return Unit
}
