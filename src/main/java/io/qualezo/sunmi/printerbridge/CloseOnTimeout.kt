package io.qualezo.sunmi.printerbridge

import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

// Closes the socket once the deadline passes so a blocked write fails.
private suspend fun closeOnTimeout(
  timeoutMs: Int,
  timedOut: AtomicBoolean,
  socket: Socket,
) {
  delay(timeoutMs.toLong())
  // The flag is set before closing, so a failed write reports a timeout.
  timedOut.set(true)
  runCatching { socket.close() }
}
