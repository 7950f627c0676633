package io.qualezo.sunmi.printerbridge

import android.util.Base64
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import java.util.Collections
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Network printers: discover finds generic LAN, Star and Epson printers; validate, printRaw and
 * getStatus take a "config" object (SdkPrinterConfig) and go to the Epson SDK bridge for vendor
 * "epson", to the generic LAN bridge otherwise. Every call runs on the plugin's IO scope, which
 * ends with the plugin.
 */
@CapacitorPlugin(name = "QualezoSdkPrinter")
class QualezoSdkPrinterPlugin : Plugin() {
  private val pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  internal val genericLanBridge = GenericLanPrinterBridge()
  internal val epsonBridge by lazy { EpsonSdkPrinterBridge(context) }

  override fun handleOnDestroy() {
    super.handleOnDestroy()
    pluginScope.cancel()
  }

  @PluginMethod
  fun discover(call: PluginCall) {
    pluginScope.launch { discoverSdkPrinters(call, this@QualezoSdkPrinterPlugin) }
  }

  @PluginMethod
  fun validate(call: PluginCall) {
    launchWithConfig(call, "validate", "Failed to validate SDK printer") { config ->
      val timeoutMs = readTimeoutMs(call)
      if (config.vendor == "epson") {
        epsonBridge.validate(config, timeoutMs)
      } else {
        genericLanBridge.validate(config, timeoutMs)
      }
      call.resolve()
    }
  }

  @PluginMethod
  fun printRaw(call: PluginCall) {
    launchWithConfig(call, "print", "Failed to print on SDK printer") { config ->
      val data = call.getString("data").orEmpty()
      require(data.isNotEmpty()) { "Missing required 'data' base64 payload." }
      val bytes = Base64.decode(data, Base64.DEFAULT)
      val timeoutMs = readTimeoutMs(call)
      // The Epson bridge reports no timing, so it resolves empty.
      val result =
        if (config.vendor == "epson") {
          epsonBridge.printRaw(config, bytes, timeoutMs)
          JSObject()
        } else {
          genericLanBridge.printRaw(config, bytes, timeoutMs)
        }
      call.resolve(result)
    }
  }

  @PluginMethod
  fun getStatus(call: PluginCall) {
    launchWithConfig(call, "status", "Failed to read SDK printer status") { config ->
      val timeoutMs = readTimeoutMs(call)
      val status =
        if (config.vendor == "epson") {
          epsonBridge.getStatus(config, timeoutMs)
        } else {
          genericLanBridge.getStatus(config, timeoutMs)
        }
      call.resolve(status)
    }
  }

  /**
   * Lowercased "transports" of the call, "lan" when none are given.
   */
  internal fun parseRequestedTransports(call: PluginCall): List<String> {
    val requested =
      call.getArray("transports")
        ?.toList<Any>()
        ?.mapNotNull { (it as? String)?.trim()?.lowercase()?.takeIf(String::isNotEmpty) }
        .orEmpty()
    return requested.ifEmpty { listOf("lan") }.distinct()
  }

  internal fun readTimeoutMs(call: PluginCall): Int = call.getInt("timeoutMs") ?: DEFAULT_TIMEOUT_MS

  /**
   * Star discovery runs for timeoutMs and ends with the manager's finished callback. Cancelling
   * the caller stops the discovery. Found printers are keyed by identifier and sorted by display
   * name.
   */
  internal suspend fun discoverStarPrinters(
    transports: List<String>,
    timeoutMs: Int,
  ): List<JSObject> =
    suspendCancellableCoroutine { continuation ->
      val found = Collections.synchronizedMap(linkedMapOf<String, JSObject>())
      val manager = StarDeviceDiscoveryManager(transports)
      manager.setDiscoveryTime(timeoutMs)
      manager.setCallback(
        object : StarDeviceDiscoveryManager.Callback {
          override fun onPrinterFound(printer: StarDeviceDiscoveryManager.FoundPrinter) {
            found[printer.identifier] = buildStarDiscoveryPayload(printer)
          }

          override fun onDiscoveryFinished() {
            val printers = synchronized(found) { found.values.sortedWith(DisplayNameComparator()) }
            continuation.resume(printers)
          }
        },
      )
      continuation.invokeOnCancellation(StarDiscoveryStopper(manager))
      manager.startDiscovery()
    }

  /**
   * Rejects with the error's message (messageFallback when it has none) and errorCode as the code.
   * The data names vendor, transport and lifecycleState, plus the failing stage of a
   * PrinterStageException and the Epson result of an EpsonSdkDiagnosticException.
   */
  internal fun rejectWithDiagnostic(
    call: PluginCall,
    error: Exception,
    vendor: String,
    transport: String,
    lifecycleState: String,
    errorCode: String,
    messageFallback: String,
  ) {
    val message = error.message?.takeIf { it.isNotBlank() } ?: messageFallback
    val diagnostic =
      JSObject().apply {
        put("vendor", vendor)
        put("transport", transport)
        put("lifecycleState", lifecycleState)
        if (error is PrinterStageException) {
          put("stage", error.stage)
          error.category?.let { put("category", it) }
        }
        if (error is EpsonSdkDiagnosticException) {
          put("resultCode", error.resultCode)
          put("reason", error.reason)
          error.statusSnapshot?.let { put("status", it) }
        }
      }
    Log.w(TAG, "SDK printer $lifecycleState failed for vendor=$vendor transport=$transport: $message", error)
    call.reject(message, errorCode, error, diagnostic)
  }

  @Suppress("TooGenericExceptionCaught")
  private fun launchWithConfig(
    call: PluginCall,
    lifecycleState: String,
    messageFallback: String,
    block: suspend (SdkPrinterConfig) -> Unit,
  ) {
    pluginScope.launch {
      var config: SdkPrinterConfig? = null
      try {
        config = parseConfig(call)
        block(config)
      } catch (error: Exception) {
        rejectWithDiagnostic(
          call = call,
          error = error,
          vendor = config?.vendor ?: "generic",
          transport = config?.transport ?: "lan",
          lifecycleState = lifecycleState,
          errorCode = lifecycleState,
          messageFallback = messageFallback,
        )
      }
    }
  }

  private fun parseConfig(call: PluginCall): SdkPrinterConfig {
    val config = call.getObject("config") ?: throw IllegalArgumentException("config is required.")
    val vendor = config.getString("vendor")?.trim()?.lowercase().orEmpty()
    val transport = config.getString("transport")?.trim()?.lowercase().orEmpty()
    require(vendor.isNotEmpty()) { "config.vendor is required." }
    require(transport.isNotEmpty()) { "config.transport is required." }
    return SdkPrinterConfig(
      vendor = vendor,
      transport = transport,
      host = config.getString("host"),
      identifier = config.getString("identifier"),
      model = config.getString("model"),
      port = config.getInteger("port"),
    )
  }

  private fun buildStarDiscoveryPayload(printer: StarDeviceDiscoveryManager.FoundPrinter): JSObject {
    val model = printer.model?.trim().orEmpty()
    return JSObject().apply {
      put("vendor", "star")
      put("transport", printer.interfaceType)
      put("identifier", printer.identifier)
      // A LAN printer's identifier is its address.
      if (printer.interfaceType == "lan") {
        put("host", printer.identifier)
      }
      if (model.isNotEmpty()) {
        put("model", model)
        put("displayName", "$model • ${printer.identifier}")
      } else {
        put("displayName", printer.identifier)
      }
    }
  }

  private companion object {
    const val TAG = "QualezoSdkPrinter"
    const val DEFAULT_TIMEOUT_MS = 5_000
  }
}
