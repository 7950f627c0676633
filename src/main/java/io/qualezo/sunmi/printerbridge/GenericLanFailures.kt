package io.qualezo.sunmi.printerbridge

/**
 * The exceptions the generic LAN bridge throws, each naming its stage.
 */
object GenericLanFailures {
  fun connectFailure(
    host: String,
    port: Int,
    error: Exception,
  ): PrinterStageException =
    PrinterStageException(
      "connect",
      null,
      "Could not connect to printer at $host:$port: ${error.message ?: error.javaClass.simpleName}",
      error,
    )

  fun printerBusy(
    host: String,
    port: Int,
    waitedMs: Long,
  ): PrinterStageException =
    PrinterStageException(
      "lock",
      "busy",
      "Printer at $host:$port is busy with another print job (waited $waitedMs ms).",
    )

  // A deadline close is reported as a timeout rather than as the write error it caused.
  fun sendFailure(
    host: String,
    port: Int,
    error: Exception,
    timedOut: Boolean,
  ): PrinterStageException =
    if (timedOut) {
      PrinterStageException("send", "timeout", "Sending to printer at $host:$port timed out.", error)
    } else {
      PrinterStageException(
        "send",
        null,
        "Sending to printer at $host:$port failed: ${error.message ?: error.javaClass.simpleName}",
        error,
      )
    }
}
