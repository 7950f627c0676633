/*
 * Predicate that returns true only for Inet4Address values, whatever type is passed in.
 */
package io.qualezo.sunmi.printerbridge

import java.net.Inet4Address

object Inet4AddressFilter : (Any) -> Boolean {
  override fun invoke(address: Any): Boolean {
    return address is Inet4Address
  }
}
