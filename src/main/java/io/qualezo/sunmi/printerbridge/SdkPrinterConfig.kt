/*
 * Immutable printer settings. Vendor and transport are required; host, identifier, model and port
 * are optional.
 */
package io.qualezo.sunmi.printerbridge

data class SdkPrinterConfig(
  val vendor: String,
  val transport: String,
  val host: String?,
  val identifier: String?,
  val model: String?,
  val port: Int?,
)
