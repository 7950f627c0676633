/*
 * IllegalStateException that also carries a stage name and an optional category.
 */
package io.qualezo.sunmi.printerbridge

class PrinterStageException(
  val stage: String,
  val category: String?,
  message: String,
  cause: Throwable? = null,
) : IllegalStateException(message, cause)
