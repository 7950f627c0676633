/*
 * Acts as a completion callback that stops Star device discovery for any cause and ignores any
 * exception that stopping throws.
 */
package io.qualezo.sunmi.printerbridge

import com.starmicronics.stario10.StarDeviceDiscoveryManager

@Suppress("TooGenericExceptionCaught")
internal class StarDiscoveryStopper(
  private val manager: StarDeviceDiscoveryManager,
) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    try {
      manager.stopDiscovery()
    } catch (ignored: Exception) {
      // ignore
    }
  }
}
