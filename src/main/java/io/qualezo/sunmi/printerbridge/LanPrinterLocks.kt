/*
 * Gives each trimmed, lowercased host one fair single-permit semaphore. Racing callers receive the
 * same instance through the concurrent map.
 */
package io.qualezo.sunmi.printerbridge

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore

object LanPrinterLocks {
  private val locks = ConcurrentHashMap<String, Semaphore>()

  fun forHost(host: String): Semaphore {
    val normalizedHost = host.trim().lowercase()
    return locks.getOrPut(normalizedHost) {
      Semaphore(1, true)
    }
  }
}
