package io.qualezo.sunmi.printerbridge

import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

private fun acquireWithTimeout(acquired: Ref.BooleanRef, lock: Semaphore) {
  // Stores false when no permit frees up within three seconds.
  acquired.element = lock.tryAcquire(3000L, TimeUnit.MILLISECONDS)
}
