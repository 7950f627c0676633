package io.qualezo.sunmi.printerbridge

import com.getcapacitor.JSObject

/**
 * A failed Epson print job: the SDK's callback code, its constant name as the reason, and the
 * printer status reported with it when there was one.
 */
class EpsonSdkDiagnosticException(
  message: String,
  val resultCode: Int,
  val reason: String,
  val statusSnapshot: JSObject?,
) : IllegalStateException(message)
