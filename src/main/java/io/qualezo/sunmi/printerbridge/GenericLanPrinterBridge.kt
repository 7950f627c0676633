package io.qualezo.sunmi.printerbridge

import java.net.HttpURLConnection

/**
 * Disconnects even when block throws; block's result passes through unchanged.
 */
private inline fun <T> HttpURLConnection.useConnection(block: () -> T): T {
  try {
    return block()
  } finally {
    disconnect()
  }
}
