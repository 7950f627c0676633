/*
 * Sorts printer payloads case-insensitively by displayName. It falls back to host, then to an
 * empty string when neither key is present.
 */
package io.qualezo.sunmi.printerbridge

import com.getcapacitor.JSObject

class DisplayNameComparator : Comparator<JSObject> {
  override fun compare(left: JSObject, right: JSObject): Int {
    val leftName = (left.getString("displayName") ?: left.getString("host") ?: "").lowercase()
    val rightName = (right.getString("displayName") ?: right.getString("host") ?: "").lowercase()
    return compareValues(leftName, rightName)
  }
}
