/*
 * Turns a value into a case code under a selector that must be 0, 1 or 2.
 */
package io.qualezo.sunmi.printerbridge

import java.util.Objects

object SwitchDispatch {
  @JvmStatic
  fun switchDispatch(value: Any?, selector: Int): Int {
    Objects.checkIndex(selector, 3)
    if (value == null) return -1
    // Selector 0 gives Number 0 and String 1. Selector 1 gives only String 1. Selector 2 matches
    // nothing, so a non-null value returns -2.
    when (selector) {
      0 -> {
        if (value is Number) return 0
        if (value is String) return 1
      }
      1 -> {
        if (value is String) return 1
      }
    }
    return -2
  }
}
