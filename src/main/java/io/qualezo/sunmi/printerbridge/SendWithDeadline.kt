package io.qualezo.sunmi.printerbridge

import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.sendWithDeadline(
  socket: Socket,
  bytes: ByteArray,
  host: String,
  port: Int,
  timeoutMs: Int,
) {
  val timedOut = AtomicBoolean(false)
  val timeoutJob = launch {
    closeOnTimeout(timeoutMs, timedOut, socket)
  }

  try {
    socket.getOutputStream().apply {
      write(bytes)
      flush()
    }
  } catch (error: Exception) {
    // timedOut separates a deadline close from an ordinary write error.
    throw GenericLanFailures.sendFailure(host, port, error, timedOut.get())
  } finally {
    // Stops the watchdog so it cannot close the socket after a finished write.
    timeoutJob.cancel()
  }
}
