/*
 * Finds printers from up to three vendor backends at once for a Capacitor plugin call and resolves
 * with one combined "printers" array. The optional vendor argument limits which backends run. Each
 * backend runs in its own async task inside runCatching, so a failure in one does not cancel the
 * others. The call is rejected only when nothing was found and at least one backend failed.
 */
package io.qualezo.sunmi.printerbridge

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

@Suppress("TooGenericExceptionCaught")
internal suspend fun CoroutineScope.discoverSdkPrinters(
  call: PluginCall,
  plugin: QualezoSdkPrinterPlugin,
) {
  try {
    val vendor = call.getString("vendor")?.trim()?.lowercase()
    // An unknown vendor throws IllegalArgumentException here, which the outer catch turns into a
    // diagnostic rejection.
    require(vendor == null || vendor == "generic" || vendor == "star" || vendor == "epson") {
      "Unsupported SDK printer vendor: $vendor"
    }

    val transports = plugin.parseRequestedTransports(call)
    val discoveredArray = JSArray()
    val errors = mutableListOf<Exception>()
    val tasks = buildList {
      if (vendor == null || vendor == "generic") {
        add(async { runCatching { plugin.genericLanBridge.discover(plugin.readTimeoutMs(call)) } })
      }
      if (vendor == null || vendor == "star") {
        add(
          async {
            runCatching { plugin.discoverStarPrinters(transports, plugin.readTimeoutMs(call)) }
          },
        )
      }
      if (vendor == null || vendor == "epson") {
        add(
          async {
            runCatching { plugin.epsonBridge.discover(transports, plugin.readTimeoutMs(call)) }
          },
        )
      }
    }

    // awaitAll keeps task order (generic, star, epson), so errors.first() below comes from the
    // earliest failing backend in that order.
    tasks.awaitAll().forEach { result ->
      result.onSuccess { discovered -> discovered.forEach { discoveredArray.put(it) } }
      result.exceptionOrNull()?.let { failure ->
        errors +=
          when (failure) {
            is Exception -> failure
            else ->
              IllegalStateException(
                failure.message ?: "SDK printer discovery failed.",
                failure,
              )
          }
      }
    }

    // Partial failure still resolves: if star finds two printers and epson throws, the result
    // holds the two printers. Zero printers with no errors resolves an empty array.
    if (discoveredArray.length() == 0 && errors.isNotEmpty()) {
      throw errors.first()
    }

    call.resolve(JSObject().put("printers", discoveredArray))
  } catch (error: Exception) {
    // The raw vendor string is reported, or "generic" when it is absent.
    plugin.rejectWithDiagnostic(
      call = call,
      error = error,
      vendor = call.getString("vendor") ?: "generic",
      transport = "lan",
      lifecycleState = "discover",
      errorCode = "discover",
      messageFallback = "Failed to discover SDK printers",
    )
  }
}
