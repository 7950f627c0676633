/*
 * Drives an Epson ePOS2 printer SDK entirely through reflection, so every SDK class, method and
 * constant is looked up by name when a call runs and a build without the SDK fails only at that
 * point. discover runs a timed LAN search and collects results from a proxy listener. validate,
 * printRaw and getStatus each build a fresh printer object, connect and begin a transaction, do
 * their work, then tear the session down in a finally block. Those three share one mutex, so their
 * printer sessions never overlap; discover does not take it.
 */
package io.qualezo.sunmi.printerbridge

import android.content.Context

import com.getcapacitor.JSObject

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Collections

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class EpsonSdkPrinterBridge(private val context: Context) {
  /**
   * Held for a whole session, including printRaw's wait for the print callback, so a second call
   * suspends until the first has finalized its printer. The lock is not reentrant: calling
   * withOperationLock again from inside a locked block would suspend forever.
   */
  private val operationMutex = Mutex()

  suspend fun discover(transports: List<String>, timeoutMs: Int): List<JSObject> {
    // Only LAN is searched; any other list, including an empty one, returns an empty result before
    // any SDK class is loaded.
    if (!transports.contains("lan")) {
      return emptyList()
    }

    val discoveryClass = requireClass(DISCOVERY_CLASS_NAME)
    val filterClass = requireClass(FILTER_OPTION_CLASS_NAME)
    val listenerClass = requireClass(DISCOVERY_LISTENER_CLASS_NAME)

    // The filter constants are read before the setters are looked up, so a missing constant throws
    // even though a missing setter is silently skipped.
    val filter = filterClass.getDeclaredConstructor().newInstance()
    invokeIfPresent(filter, "setPortType", staticInt(discoveryClass, "PORTTYPE_TCP"))
    invokeIfPresent(filter, "setDeviceType", staticInt(discoveryClass, "TYPE_PRINTER"))
    invokeIfPresent(filter, "setEpsonFilter", staticInt(discoveryClass, "FILTER_NAME"))
    invokeIfPresent(filter, "setBroadcast", DEFAULT_BROADCAST_ADDRESS)

    // Keyed by identifier, which is the host, so repeated reports of one printer overwrite the
    // earlier entry while keeping its first-seen position. The listener writes into this map and
    // the coroutine reads it afterwards.
    val discovered = Collections.synchronizedMap(linkedMapOf<String, JSObject>())
    val listener = Proxy.newProxyInstance(
      listenerClass.classLoader,
      arrayOf(listenerClass),
    ) { _, method, args ->
      if (method.name == "onDiscovery") {
        // The proxy answers every listener method; only onDiscovery is acted on, and device info
        // that yields no host is dropped.
        val deviceInfo = args?.firstOrNull()
        val printer = if (deviceInfo == null || args == null) {
          null
        } else {
          toDiscoveredPrinter(deviceInfo)
        }
        if (printer != null) {
          discovered[printer.getString("identifier")] = printer
        }
      }
      null
    }

    // stop runs in finally, so cancelling the coroutine during the delay still ends the search; if
    // start itself throws, stop is not called.
    invokeStatic(discoveryClass, "start", context, filter, listener)
    try {
      delay(timeoutMs.toLong())
    } finally {
      invokeStatic(discoveryClass, "stop")
    }

    // Iterating a synchronized map's views needs the map's own lock, so the values are copied
    // while holding it.
    return synchronized(discovered) { discovered.values.toList() }
  }

  suspend fun validate(config: SdkPrinterConfig, timeoutMs: Int) = withOperationLock {
    requireLanConfig(config)
    val printer = createPrinter(config)
    try {
      connect(printer, config, timeoutMs)
    } finally {
      finalizePrinter(printer)
    }
  }

  suspend fun printRaw(config: SdkPrinterConfig, data: ByteArray, timeoutMs: Int) = withOperationLock {
    requireLanConfig(config)
    val printer = createPrinter(config)
    val receiveListenerClass = requireClass(RECEIVE_LISTENER_CLASS_NAME)
    val callbackCodeClass = requireClass(CALLBACK_CODE_CLASS_NAME)
    // Bridges the SDK's receive callback to this coroutine; printRaw stays suspended on it after
    // sendData returns.
    val result = CompletableDeferred<Unit>()
    val successCode = staticInt(callbackCodeClass, "CODE_SUCCESS")
    val listener = Proxy.newProxyInstance(
      receiveListenerClass.classLoader,
      arrayOf(receiveListenerClass),
    ) { _, method, args ->
      if (method.name == "onPtrReceive") {
        // The result code is the second callback argument; a missing or non-numeric one becomes -1
        // and goes down the failure branch. The third argument, when present, is read as a status
        // snapshot.
        val resultCode = (args?.getOrNull(1) as? Number)?.toInt() ?: -1
        if (resultCode == successCode) {
          result.complete(Unit)
        } else {
          val description = describeCallbackCode(callbackCodeClass, resultCode)
          // Keeps the constant name, e.g. "CODE_ERR_COVER_OPEN, cover open" gives
          // "CODE_ERR_COVER_OPEN"; the unknown-code text has no comma, so it is kept whole.
          val reason = description.substringBefore(',').trim()
          val message = "Epson print job failed ($description): $resultCode"
          val statusSnapshot = args?.getOrNull(2)?.let { readStatusSnapshot(it) }
          result.completeExceptionally(
            EpsonSdkDiagnosticException(message, resultCode, reason, statusSnapshot),
          )
        }
      }
      null
    }

    try {
      // Registered before connecting and sending, so a callback fired as soon as sendData runs
      // still reaches the deferred.
      invoke(printer, "setReceiveEventListener", listener)
      try {
        connect(printer, config, timeoutMs)
      } catch (error: Exception) {
        // Tags the failure with its stage so callers can tell a connect failure from a send
        // failure; addCommand errors below are not tagged.
        throw PrinterStageException("connect", null, error.message ?: "Epson printer connect failed.", error)
      }
      invoke(printer, "addCommand", data)
      try {
        invoke(printer, "sendData", timeoutMs)
      } catch (error: Exception) {
        throw PrinterStageException("send", null, error.message ?: "Epson printer send failed.", error)
      }
      // Waits at least 5000 ms plus a 2000 ms margin: timeoutMs 3000 waits 7000 ms, and 10000
      // waits 12000 ms. No callback in that time ends in a timeout exception; a failure callback
      // makes await rethrow the diagnostic exception.
      withTimeout(maxOf(timeoutMs, 5000).toLong() + 2000L) {
        result.await()
      }
    } finally {
      finalizePrinter(printer)
    }
  }

  suspend fun getStatus(config: SdkPrinterConfig, timeoutMs: Int): JSObject = withOperationLock {
    requireLanConfig(config)
    val printer = createPrinter(config)
    requireClass(PRINTER_CLASS_NAME)

    try {
      connect(printer, config, timeoutMs)

      // Status is read while the connection and transaction from connect are still open.
      val status = invoke(printer, "getStatus")
        ?: throw IllegalStateException("Failed to read Epson printer status.")
      readStatusSnapshot(status)
    } finally {
      finalizePrinter(printer)
    }
  }

  private suspend fun <T> withOperationLock(block: suspend () -> T): T =
    operationMutex.withLock { block() }

  private fun readStatusSnapshot(status: Any): JSObject {
    val printerClass = requireClass(PRINTER_CLASS_NAME)

    // Each flag compares an SDK int with a named Printer constant. hasError is set when the
    // printer is offline, its cover is open, paper is empty or the error status differs from
    // NO_ERR; paper near end alone does not set it.
    val online = invokeInt(status, "getOnline") == staticInt(printerClass, "TRUE")
    val coverOpen = invokeInt(status, "getCoverOpen") == staticInt(printerClass, "TRUE")
    val paperStatus = invokeInt(status, "getPaper")
    val paperEmpty = paperStatus == staticInt(printerClass, "PAPER_EMPTY")
    val paperNearEmpty = paperStatus == staticInt(printerClass, "PAPER_NEAR_END")
    val errorStatus = invokeInt(status, "getErrorStatus")
    val hasErrorStatus = errorStatus != staticInt(printerClass, "NO_ERR")
    val hasError = !online || coverOpen || paperEmpty || hasErrorStatus

    return JSObject().apply {
      put("online", online)
      put("hasError", hasError)
      put("coverOpen", coverOpen)
      put("paperEmpty", paperEmpty)
      put("paperNearEmpty", paperNearEmpty)
      put("hardwareStatusSupported", true)
    }
  }

  /**
   * Runs before any SDK object is created; a null or blank host is rejected the same way.
   */
  private fun requireLanConfig(config: SdkPrinterConfig) {
    if (config.transport != "lan") {
      throw IllegalArgumentException("Epson SDK printers currently support LAN transport only.")
    }

    if (config.host.isNullOrBlank()) {
      throw IllegalArgumentException("config.host is required for Epson LAN printers.")
    }
  }

  private fun createPrinter(config: SdkPrinterConfig): Any {
    val printerClass = requireClass(PRINTER_CLASS_NAME)
    val series = resolvePrinterSeries(printerClass, config.model)
    // The series comes from the configured model text, while the second constructor argument is
    // always MODEL_ANK.
    val model = staticInt(printerClass, "MODEL_ANK")
    val constructor = printerClass.getConstructor(
      Int::class.javaPrimitiveType,
      Int::class.javaPrimitiveType,
      Context::class.java,
    )

    return constructor.newInstance(series, model, context)
  }

  private fun resolvePrinterSeries(printerClass: Class<*>, model: String?): Int {
    // A null model normalizes to an empty string, which matches no branch and leaves only the
    // TM_T88 fallback.
    val normalized = model?.trim()?.uppercase() ?: ""

    val preferredConstants = mutableListOf<String>()
    // Longer names are tested first because "TM-M30III" also contains "TM-M30II" and "TM-M30". For
    // "tm-m30iii" the tried order is TM_M30III, TM_M30II, TM_M30, then TM_T88.
    if (normalized.contains("TM-M30III")) {
      preferredConstants += listOf("TM_M30III", "TM_M30II", "TM_M30")
    } else if (normalized.contains("TM-M30II")) {
      preferredConstants += listOf("TM_M30II", "TM_M30")
    } else if (normalized.contains("TM-M30")) {
      preferredConstants += "TM_M30"
    } else if (normalized.contains("TM-P80")) {
      preferredConstants += "TM_P80"
    } else if (normalized.contains("TM-T70")) {
      preferredConstants += "TM_T70"
    } else if (normalized.contains("TM-T20")) {
      preferredConstants += "TM_T20"
    } else if (normalized.contains("TM-U220")) {
      preferredConstants += "TM_U220"
    }

    // Appended for every model as the last fallback.
    preferredConstants += "TM_T88"

    // The first constant the SDK defines wins; missing ones are skipped, and only when all are
    // missing does this fail.
    for (constantName in preferredConstants) {
      try {
        return staticInt(printerClass, constantName)
      } catch (_: Throwable) {
        // Continue to the next fallback constant.
      }
    }

    throw IllegalStateException(
      "Failed to resolve an Epson printer series constant for ${model ?: "the configured printer"}.",
    )
  }

  private fun connect(printer: Any, config: SdkPrinterConfig, timeoutMs: Int) {
    // The SDK target is the host prefixed with "TCP:"; every session path opens the transaction
    // right after connecting.
    invoke(printer, "connect", "TCP:${config.host}", timeoutMs)
    invoke(printer, "beginTransaction")
  }

  private fun finalizePrinter(printer: Any) {
    // Each step is isolated so one failure does not skip the rest; this runs even when connect
    // failed, so any step may find nothing to undo.
    runCatching { findMethod(printer.javaClass, "setReceiveEventListener", 1)?.invoke(printer, null) }
    runCatching { invokeIfPresent(printer, "clearCommandBuffer") }
    runCatching { invokeIfPresent(printer, "endTransaction") }
    runCatching { invokeIfPresent(printer, "disconnect") }
  }

  private fun toDiscoveredPrinter(deviceInfo: Any): JSObject? {
    // The IP address wins when present; otherwise the target is stripped, e.g. "TCPS:printer-1[x]"
    // gives "printer-1". A blank result drops the device.
    val target = invokeString(deviceInfo, "getTarget").orEmpty()
    val ipAddress = invokeString(deviceInfo, "getIpAddress").takeUnless { it.isNullOrBlank() }
    val host = ipAddress ?: normalizeTarget(target)
    if (host.isBlank()) {
      return null
    }

    val deviceName = invokeString(deviceInfo, "getDeviceName")?.trim().orEmpty()
    return JSObject().apply {
      put("vendor", "epson")
      put("transport", "lan")
      put("host", host)
      // The host doubles as identifier, which is the key discover uses to merge repeated reports.
      put("identifier", host)
      if (deviceName.isNotEmpty()) {
        put("model", deviceName)
        put("displayName", "$deviceName • $host")
      } else {
        put("displayName", host)
      }
    }
  }

  /**
   * "TCPS:..." is not altered by the first removePrefix, since "TCPS" differs from "TCP:" in its
   * fourth character, so the second call handles it.
   */
  private fun normalizeTarget(target: String): String {
    return target
      .removePrefix("TCP:")
      .removePrefix("TCPS:")
      .substringBefore("[")
      .trim()
  }

  private fun invokeString(target: Any, methodName: String): String? {
    return invoke(target, methodName)?.toString()
  }

  /**
   * A null result throws; a non-numeric result fails the cast with ClassCastException.
   */
  private fun invokeInt(target: Any, methodName: String, vararg args: Any?): Int {
    return ((invoke(target, methodName, *args)
      ?: throw IllegalStateException("Expected $methodName to return a value.")) as Number).toInt()
  }

  /**
   * Matches on name and argument count only, so the first public method with that name and count
   * is called whatever its parameter types.
   */
  private fun invoke(target: Any, methodName: String, vararg args: Any?): Any? {
    val method = findMethod(target.javaClass, methodName, args.size)
      ?: throw IllegalStateException("Missing Epson SDK method ${target.javaClass.name}#$methodName.")
    return try {
      method.invoke(target, *args)
    } catch (error: InvocationTargetException) {
      throw unwrapReflectionError(error)
    }
  }

  /**
   * An absent method is a silent no-op, but an exception thrown by a present one still propagates.
   */
  private fun invokeIfPresent(target: Any, methodName: String, vararg args: Any?) {
    val method = findMethod(target.javaClass, methodName, args.size) ?: return

    try {
      method.invoke(target, *args)
    } catch (error: InvocationTargetException) {
      throw unwrapReflectionError(error)
    }
  }

  private fun invokeStatic(targetClass: Class<*>, methodName: String, vararg args: Any?) {
    val method = findMethod(targetClass, methodName, args.size)
      ?: throw IllegalStateException("Missing Epson SDK method ${targetClass.name}#$methodName.")
    try {
      method.invoke(null, *args)
    } catch (error: InvocationTargetException) {
      throw unwrapReflectionError(error)
    }
  }

  /**
   * getMethods includes inherited public methods.
   */
  private fun findMethod(targetClass: Class<*>, methodName: String, parameterCount: Int): Method? {
    return targetClass.methods.firstOrNull { method ->
      method.name == methodName && method.parameterCount == parameterCount
    }
  }

  /**
   * A missing field, a non-static field or a non-numeric value all become the same
   * IllegalStateException naming the constant.
   */
  private fun staticInt(targetClass: Class<*>, fieldName: String): Int {
    return try {
      (targetClass.getField(fieldName).get(null) as Number).toInt()
    } catch (error: Exception) {
      throw IllegalStateException(
        "Missing Epson SDK constant ${targetClass.name}.$fieldName.",
        error,
      )
    }
  }

  /**
   * Only a missing class is mapped to the bundling message; other loading errors propagate
   * unchanged.
   */
  private fun requireClass(className: String): Class<*> {
    return try {
      Class.forName(className)
    } catch (error: ClassNotFoundException) {
      throw IllegalStateException(
        "Epson SDK is not bundled in this Android build. Add epos2.aar to android/app/libs.",
        error,
      )
    }
  }

  private fun describeCallbackCode(callbackCodeClass: Class<*>, resultCode: Int): String {
    // Searched in this order and the first constant whose value equals the code wins; constants
    // the SDK lacks are skipped. A match returns "NAME, label".
    val constantNames = linkedMapOf(
      "CODE_ERR_TIMEOUT" to "print timed out",
      "CODE_ERR_NOT_FOUND" to "printer not found",
      "CODE_ERR_AUTORECOVER" to "printer recovering",
      "CODE_ERR_COVER_OPEN" to "cover open",
      "CODE_ERR_CUTTER" to "cutter error",
      "CODE_ERR_MECHANICAL" to "mechanical error",
      "CODE_ERR_EMPTY" to "paper empty",
      "CODE_ERR_UNRECOVERABLE" to "unrecoverable error",
      "CODE_ERR_SYSTEM" to "system error",
      "CODE_ERR_PORT" to "port error",
      "CODE_ERR_JOB_NOT_FOUND" to "job not found",
      "CODE_PRINTING" to "printer still printing",
      "CODE_ERR_BATTERY_LOW" to "battery low",
      "CODE_ERR_TOO_MANY_REQUESTS" to "too many requests",
      "CODE_CANCELED" to "job canceled",
      "CODE_ERR_PAPER_JAM" to "paper jam",
      "CODE_ERR_PAPER_PULLED_OUT" to "paper pulled out",
      "CODE_ERR_PAPER_TYPE" to "wrong paper type",
      "CODE_ERR_DEVICE_BUSY" to "device busy",
      "CODE_ERR_IN_USE" to "resource in use",
      "CODE_ERR_CONNECT" to "connection error",
      "CODE_ERR_DISCONNECT" to "printer disconnected",
      "CODE_ERR_MEMORY" to "insufficient memory",
      "CODE_ERR_PROCESSING" to "printer busy",
      "CODE_ERR_PARAM" to "invalid parameter",
      "CODE_ERR_FAILURE" to "generic failure",
    )

    for ((constantName, label) in constantNames) {
      val value = runCatching { staticInt(callbackCodeClass, constantName) }.getOrNull()
      if (value == resultCode) {
        return "$constantName, $label"
      }
    }

    return "unknown Epson callback status"
  }

  /**
   * Exceptions thrown by the SDK are rethrown as they are; Errors and other Throwables are
   * wrapped, with a generic message when the cause has none.
   */
  private fun unwrapReflectionError(error: InvocationTargetException): Exception {
    val cause = error.targetException
    return when (cause) {
      is Exception -> cause
      else -> IllegalStateException(cause?.message ?: "Unknown Epson SDK error.", cause)
    }
  }

  private companion object {
    const val DISCOVERY_CLASS_NAME = "com.epson.epos2.discovery.Discovery"
    const val FILTER_OPTION_CLASS_NAME = "com.epson.epos2.discovery.FilterOption"
    const val DISCOVERY_LISTENER_CLASS_NAME = "com.epson.epos2.discovery.DiscoveryListener"
    const val PRINTER_CLASS_NAME = "com.epson.epos2.printer.Printer"
    const val RECEIVE_LISTENER_CLASS_NAME = "com.epson.epos2.printer.ReceiveListener"
    const val CALLBACK_CODE_CLASS_NAME = "com.epson.epos2.Epos2CallbackCode"
    /**
     * Passed to the discovery filter's setBroadcast.
     */
    const val DEFAULT_BROADCAST_ADDRESS = "255.255.255.255"
  }
}
