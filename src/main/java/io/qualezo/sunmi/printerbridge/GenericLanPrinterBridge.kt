/*
 * Finds, checks and prints to LAN receipt printers. Discovery scans each site-local IPv4 /24
 * subnet for TCP port 9100. Each host that answers is identified from its HTTP pages or a SUNMI
 * JSON API, within one shared time budget. Printing writes raw bytes over a fresh socket, and a
 * watchdog coroutine closes that socket when the deadline passes. Printing, status and validation
 * all take the per-host semaphore from LanPrinterLocks, so only one of them talks to a printer at
 * a time. Printing waits up to PRINT_LOCK_WAIT_MS for it, while status and validation try only
 * once.
 */
package io.qualezo.sunmi.printerbridge

import android.util.Log
import com.getcapacitor.JSObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private inline fun <T> HttpURLConnection.useConnection(block: () -> T): T {
  try {
    return block()
  } finally {
    disconnect()
  }
}

/**
 * Generic LAN printer transport. Supports Epson/Star/generic printers over
 * raw TCP (port 9100 by default).
 */
class GenericLanPrinterBridge {
  suspend fun discover(timeoutMs: Int): List<JSObject> =
    coroutineScope {
      val prefixes = currentSubnetPrefixes()
      if (prefixes.isEmpty()) return@coroutineScope emptyList()

      val found = ConcurrentHashMap<String, JSObject>()
      val scanSemaphore = Semaphore(MAX_SCAN_CONCURRENCY)
      // Per-host dial timeout is timeoutMs/20, clamped to 100..350 ms. For example, 5000 gives 250
      // ms and 1000 gives 100 ms.
      val portTimeoutMs = min(max(timeoutMs / 20, 100), 350)
      // Hybrid discovery: port 9100 responds, metadata probe enriches the
      // friendly name when the device serves a viable response.
      val metadataTimeoutMs =
        min(
          max(timeoutMs / 3, 800),
          2000,
        )
      // distinct() keeps a host from being scanned twice when two interfaces share a prefix.
      // awaitAll waits for every probe before the map is read.
      prefixes.flatMap { it.hostsInSubnet() }
        .distinct()
        .map { host ->
          async {
            scanSemaphore.withPermit {
              if (!canConnect(host, DEFAULT_PORT, portTimeoutMs)) return@withPermit
              val metadata = probeMetadata(host, metadataTimeoutMs)
              found[host] = buildDiscoveryPayload(host, metadata)
            }
          }
        }
        .awaitAll()
      found.values.sortedBy { it.getString("host") }
    }

  /**
   * Identity read from a printer's web pages or SUNMI API. Vendor is "generic", "epson" or "star";
   * every other field may be null.
   */
  internal data class GenericLanMetadata(
    val vendor: String,
    val model: String?,
    val displayName: String?,
    val deviceTitle: String?,
    val macAddress: String?,
    val firmwareVersion: String?,
    val serialNumber: String?,
  )

  /**
   * Flags parsed from the SUNMI status.cgi reply; each flag is true only for a "yes" value.
   */
  private data class SunmiLanStatus(
    val printing: Boolean,
    val noPaper: Boolean,
    val paperJam: Boolean,
    val paperNotTaken: Boolean,
    val platenOpened: Boolean,
    val thermalHeadOverheated: Boolean,
    val stepMotorOverheated: Boolean,
  ) {
    fun toPayload(): JSObject {
      // Printing is reported but is not an error; every other flag sets hasError.
      val hasError =
        noPaper || paperJam || paperNotTaken || platenOpened ||
          thermalHeadOverheated || stepMotorOverheated
      val parts = mutableListOf<String>()
      if (printing) parts.add("Printing")
      if (noPaper) parts.add("Out of paper")
      if (paperJam) parts.add("Paper jam")
      if (paperNotTaken) parts.add("Paper not taken")
      if (platenOpened) parts.add("Cover open")
      if (thermalHeadOverheated) parts.add("Thermal head overheated")
      if (stepMotorOverheated) parts.add("Step motor overheated")
      // For example, printing plus no paper gives "Printing, Out of paper" with hasError true, and
      // no flags gives "Ready".
      val statusText = (parts.ifEmpty { listOf("Ready") }).joinToString(", ")
      return JSObject().apply {
        put("online", true)
        put("hasError", hasError)
        put("coverOpen", platenOpened)
        put("paperEmpty", noPaper)
        put("paperNearEmpty", false)
        put("hardwareStatusSupported", true)
        put("statusText", statusText)
      }
    }
  }

  /**
   * Checks only that a TCP connection to host:port opens within timeoutMs. Any connect error is
   * rethrown as a connectFailure.
   */
  fun validate(
    config: SdkPrinterConfig,
    timeoutMs: Int,
  ) {
    val host = config.requireHost()
    val port = config.port ?: DEFAULT_PORT
    val lock = LanPrinterLocks.forHost(host)
    if (!lock.tryAcquire()) return
    try {
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), timeoutMs)
      }
    } catch (error: Exception) {
      throw GenericLanFailures.connectFailure(host, port, error)
    } finally {
      lock.release()
    }
  }

  /**
   * Returns the timing payload from printRawHoldingLock. It throws printerBusy with the elapsed
   * wait if the host lock is not free within PRINT_LOCK_WAIT_MS.
   */
  suspend fun printRaw(
    config: SdkPrinterConfig,
    bytes: ByteArray,
    timeoutMs: Int,
  ): JSObject {
    val startedAt = System.currentTimeMillis()
    val host = config.requireHost()
    val port = config.port ?: DEFAULT_PORT
    val lock = LanPrinterLocks.forHost(host)
    // Bounded wait for the per-host print lock.
    var acquired = false
    try {
      // tryAcquire blocks its thread while it waits, so it runs on the IO dispatcher rather than
      // the caller's.
      withContext(Dispatchers.IO) {
        acquired = lock.tryAcquire(PRINT_LOCK_WAIT_MS, TimeUnit.MILLISECONDS)
      }
      if (!acquired) throw GenericLanFailures.printerBusy(host, port, System.currentTimeMillis() - startedAt)
      val result = printRawHoldingLock(host, port, bytes, timeoutMs)
      // Hold the host lock past the TCP close so only one print socket task
      // reaches the printer at a time.
      delay(PRINT_SETTLE_MS)
      return result
    } finally {
      // The acquired flag keeps a failed wait from releasing a permit that another job holds.
      if (acquired) lock.release()
    }
  }

  /**
   * Opens a fresh socket for each job, so usedPersistentConnection is false. There is no prepare
   * or ack stage here, so those times are reported as 0.
   */
  private suspend fun printRawHoldingLock(
    host: String,
    port: Int,
    bytes: ByteArray,
    timeoutMs: Int,
  ): JSObject {
    val startedAt = System.currentTimeMillis()
    val socket = Socket()
    try {
      val connectStartedAt = System.currentTimeMillis()
      try {
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        // The read timeout matches the connect timeout. The deadline watchdog bounds the write
        // itself.
        socket.soTimeout = timeoutMs
      } catch (error: Exception) {
        throw GenericLanFailures.connectFailure(host, port, error)
      }
      val nativeConnectMs = (System.currentTimeMillis() - connectStartedAt).toInt()

      val sendStartedAt = System.currentTimeMillis()
      // The send runs in its own scope, so its watchdog child is finished or cancelled before
      // nativeSendMs is measured.
      coroutineScope { sendWithDeadline(socket, bytes, host, port, timeoutMs) }
      val nativeSendMs = (System.currentTimeMillis() - sendStartedAt).toInt()
      val nativeTotalMs = (System.currentTimeMillis() - startedAt).toInt()

      return JSObject().apply {
        put(
          "timing",
          JSObject().apply {
            put("usedPersistentConnection", false)
            put("nativeTotalMs", nativeTotalMs)
            put("nativeConnectMs", nativeConnectMs)
            put("nativePrepareMs", 0)
            put("nativeSendMs", nativeSendMs)
            put("nativeAckMs", 0)
          },
        )
      }
    } finally {
      // Close errors are ignored because the watchdog may already have closed the socket.
      runCatching { socket.close() }
    }
  }

  private suspend fun sendWithDeadline(
    socket: Socket,
    bytes: ByteArray,
    timeoutMs: Int,
    host: String,
    port: Int,
  ) {
    coroutineScope {
      // Closes the socket once the deadline passes so a stalled write fails
      // instead of blocking the print job.
      val watchdog =
        launch {
          delay(timeoutMs.toLong())
          runCatching { socket.close() }
        }
      try {
        withContext(Dispatchers.IO) {
          val output = socket.getOutputStream()
          output.write(bytes)
          output.flush()
        }
      } finally {
        watchdog.cancel()
      }
    }
  }

  /**
   * Never waits for the lock. If a print or another check holds it, this returns a Busy payload
   * instead of opening a second connection to the printer.
   */
  fun getStatus(
    config: SdkPrinterConfig,
    timeoutMs: Int,
  ): JSObject {
    val host = config.requireHost()
    val lock = LanPrinterLocks.forHost(host)
    if (!lock.tryAcquire()) return busyStatus()
    try {
      return readStatusHoldingLock(config, host, timeoutMs)
    } finally {
      lock.release()
    }
  }

  /**
   * Reports online because the printer is reachable enough to be in use. hardwareStatusSupported
   * is false since nothing was read.
   */
  private fun busyStatus(): JSObject =
    JSObject().apply {
      put("online", true)
      put("hasError", false)
      put("coverOpen", false)
      put("paperEmpty", false)
      put("paperNearEmpty", false)
      put("hardwareStatusSupported", false)
      put("statusText", "Busy")
    }

  private fun readStatusHoldingLock(
    config: SdkPrinterConfig,
    host: String,
    timeoutMs: Int,
  ): JSObject {
    // For SUNMI models, config.identifier is sent as the serial number. A null or incomplete reply
    // falls through to the plain port check below.
    if (isSunmiConfig(config)) {
      readSunmiStatus(host, config.identifier.orEmpty(), timeoutMs)?.let { return it.toPayload() }
    }
    val port = config.port ?: DEFAULT_PORT
    // This fallback reports reachability only: every error flag is false and no statusText is set.
    val isOnline = canConnect(host, port, timeoutMs)
    return JSObject().apply {
      put("online", isOnline)
      put("hasError", false)
      put("coverOpen", false)
      put("paperEmpty", false)
      put("paperNearEmpty", false)
      put("hardwareStatusSupported", false)
    }
  }

  private fun SdkPrinterConfig.requireHost(): String {
    // Surrounding whitespace is trimmed, so a blank host is rejected the same way as a missing
    // one.
    val host = host?.trim()
    if (!host.isNullOrEmpty()) return host
    throw IllegalArgumentException("config.host is required for LAN printers.")
  }

  /**
   * Any failure, whether timeout, refusal or unresolved host, counts as unreachable. The socket is
   * closed as soon as the connect succeeds.
   */
  internal fun canConnect(
    host: String,
    port: Int,
    timeoutMs: Int,
  ): Boolean =
    try {
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), timeoutMs)
      }
      true
    } catch (_: Exception) {
      false
    }

  private fun currentSubnetPrefixes(): List<String> {
    val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
    // Keeps only up, non-loopback interfaces. isUp can throw, and such an interface is treated as
    // down. Addresses must be site-local IPv4 (10/8, 172.16/12, 192.168/16) and not link-local.
    return interfaces
      .asSequence()
      .filter { networkInterface ->
        runCatching { networkInterface.isUp && !networkInterface.isLoopback }.getOrDefault(false)
      }
      .flatMap { networkInterface -> Collections.list(networkInterface.inetAddresses).asSequence() }
      .filterIsInstance<Inet4Address>()
      .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress && it.isSiteLocalAddress }
      .mapNotNull { it.subnetPrefix() }
      .distinct()
      .toList()
  }

  private fun Inet4Address.subnetPrefix(): String? {
    val parts = hostAddress?.substringBeforeLast('.', "") ?: return null
    return parts.takeIf { it.count { char -> char == '.' } == 2 }
  }

  private fun String.hostsInSubnet(): List<String> = (1..254).map { "$this.$it" }

  // Vendor defaults to "generic". The display name falls back from the
  // metadata display name to the model and then to a vendor label. Optional
  // fields are only added when they are not blank.
  internal fun buildDiscoveryPayload(
    host: String,
    metadata: GenericLanMetadata?,
  ): JSObject {
    // With null metadata the payload is vendor "generic" and displayName "Generic LAN", with no
    // optional keys.
    val vendor = metadata?.vendor ?: "generic"
    val displayName =
      metadata?.displayName?.takeIf { it.isNotBlank() }
        ?: metadata?.model?.takeIf { it.isNotBlank() }
        ?: when (vendor) {
          "epson" -> "Epson LAN"
          "star" -> "Star LAN"
          else -> "Generic LAN"
        }
    val payload =
      JSObject().apply {
        put("vendor", vendor)
        put("transport", "lan")
        put("host", host)
        put("displayName", displayName)
      }
    metadata?.model?.takeIf { it.isNotBlank() }?.let { payload.put("model", it) }
    metadata?.deviceTitle?.takeIf { it.isNotBlank() }?.let { payload.put("deviceTitle", it) }
    metadata?.macAddress?.takeIf { it.isNotBlank() }?.let { payload.put("macAddress", it) }
    metadata?.firmwareVersion?.takeIf { it.isNotBlank() }?.let { payload.put("firmwareVersion", it) }
    // The serial number doubles as the printer identifier.
    metadata?.serialNumber?.takeIf { it.isNotBlank() }?.let { serial ->
      payload.put("identifier", serial)
      payload.put("serialNumber", serial)
    }
    return payload
  }

  // Probes the printer's metadata endpoints in order and returns the first
  // usable result, or null when nothing readable came back.
  //
  // `timeoutMs` is a total budget shared by all probes; each request gets
  // whatever is left of it.
  //
  // Endpoints tried (in order):
  //   1. The SUNMI identity API, capped at 750 ms.
  //   2. `/` over http, then https. A SUNMI Umi shell page triggers a second
  //      identity request against the page's origin.
  //   3. For EPSON printers whose root page doesn't name the product and isn't
  //      the "EpsonNet Config" page, `/PRESENTATION/BASIC/HOME/TOP`, merged
  //      into the root page metadata.
  internal fun probeMetadata(
    host: String,
    timeoutMs: Int,
  ): GenericLanMetadata? {
    val deadline = System.currentTimeMillis() + timeoutMs
    // The SUNMI check is capped at 750 ms so that a silent device still leaves budget for the page
    // probes.
    val sunmiBase = readSunmiIdentity("http://$host", remainingMetadataTimeout(deadline).coerceAtMost(750L))
    if (sunmiBase != null) return sunmiBase

    val probes: List<String> = listOf("http://$host/", "https://$host/")
    for (url in probes) {
      // A null page result moves on to the https probe. The first URL that yields metadata ends
      // the loop.
      val response = readMetadata(url, remainingMetadataTimeout(deadline)) ?: continue
      var metadata = response.metadata
      // If the shell's identity request fails, the shell's fallback metadata is returned below.
      if (response.isSunmiShell) {
        readSunmiIdentity(response.origin, remainingMetadataTimeout(deadline))?.let { identity ->
          return identity
        }
      } else if (shouldProbeEpsonPresentation(metadata)) {
        val remaining = remainingMetadataTimeout(deadline)
        // The Epson detail page is fetched only when more than MIN_METADATA_REMAINING_MS of the
        // budget is left.
        if (remaining > MIN_METADATA_REMAINING_MS) {
          val detail =
            readMetadata(response.origin + "/PRESENTATION/BASIC/HOME/TOP", remaining)
              ?.metadata
          metadata = mergeMetadata(metadata, detail)
        }
      }
      return metadata
    }
    return null
  }

  /**
   * Never negative, so an exhausted budget reaches readMetadata as 0 and is rejected there.
   */
  private fun remainingMetadataTimeout(deadline: Long): Long = max(deadline - System.currentTimeMillis(), 0L)

  private data class GenericLanMetadataResponse(
    val metadata: GenericLanMetadata,
    val origin: String,
    val isSunmiShell: Boolean = false,
  )

  // Fetches a page and builds metadata from its HTML and headers. A SUNMI Umi
  // shell page without other identity markers falls back to vendor=generic
  // with a "SUNMI Cloud Printer" display name. No model is set for it.
  private fun readMetadata(
    urlString: String,
    timeoutMs: Long,
  ): GenericLanMetadataResponse? {
    if (timeoutMs <= MIN_METADATA_REMAINING_MS) return null
    return try {
      val connection = URL(urlString).openConnection() as HttpURLConnection
      try {
        connection.instanceFollowRedirects = true
        connection.connectTimeout = timeoutMs.toInt()
        connection.readTimeout = timeoutMs.toInt()
        connection.requestMethod = "GET"

        // For error statuses HttpURLConnection throws from inputStream, so the error body is read
        // instead. A 401 or 404 page can still identify the device.
        val stream =
          runCatching { connection.inputStream }.getOrElse {
            connection.errorStream
          }
            ?: return null
        val body =
          BufferedReader(InputStreamReader(stream)).use { reader ->
            reader.readText().take(16384)
          }
        val isSunmiShell = isSunmiUmiShell(body)
        val metadata =
          buildMetadataFromHtml(body, connection.headerFields)
            ?: if (isSunmiShell) {
              GenericLanMetadata(
                vendor = "generic",
                model = null,
                displayName = "SUNMI Cloud Printer",
                deviceTitle = "SUNMI Umi",
                macAddress = null,
                firmwareVersion = null,
                serialNumber = null,
              )
            } else {
              null
            }
        val url = connection.url
        val port = if (url.port > 0 && url.port != url.defaultPort) ":${url.port}" else ""
        metadata?.let {
          GenericLanMetadataResponse(
            metadata = it,
            origin = "${url.protocol}://${url.host}$port",
            isSunmiShell = isSunmiShell,
          )
        }
      } finally {
        connection.disconnect()
      }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Only Epson pages with no model and a title that is not EpsonNet Config qualify. For example, a
   * title of "EpsonNet Config" returns false.
   */
  private fun shouldProbeEpsonPresentation(metadata: GenericLanMetadata): Boolean {
    if (metadata.vendor != "epson") return false
    if (!metadata.model.isNullOrBlank()) return false
    val title = metadata.deviceTitle.orEmpty().lowercase()
    return !title.contains("epsonnet config")
  }

  /**
   * Detail values win over base values wherever they are non-null. The title is taken from detail
   * only when detail also found a model, and a "generic" vendor never replaces a known one.
   */
  private fun mergeMetadata(
    base: GenericLanMetadata,
    detail: GenericLanMetadata?,
  ): GenericLanMetadata {
    if (detail == null) return base
    val model = detail.model ?: base.model
    val deviceTitle =
      if (detail.model != null) {
        detail.deviceTitle ?: base.deviceTitle
      } else {
        base.deviceTitle
      }
    return GenericLanMetadata(
      vendor = detail.vendor.takeIf { it != "generic" } ?: base.vendor,
      model = model,
      displayName = model ?: deviceTitle ?: detail.displayName ?: base.displayName,
      deviceTitle = deviceTitle,
      macAddress = detail.macAddress ?: base.macAddress,
      firmwareVersion = detail.firmwareVersion ?: base.firmwareVersion,
      serialNumber = detail.serialNumber ?: base.serialNumber,
    )
  }

  private fun buildMetadataFromHtml(
    html: String,
    headers: Map<String?, List<String>>?,
  ): GenericLanMetadata? {
    val title = extractTitle(html).normalizeMetadataText()
    val plainText = stripHtml(html).normalizeMetadataText()
    // The Server header and the WWW-Authenticate realm are searched too. A login-protected printer
    // can then be identified from its 401 challenge alone.
    val server = headers.headerValue("server").normalizeMetadataText()
    val wwwAuthenticateRealm = Regex("""realm="([^"]+)"""", RegexOption.IGNORE_CASE)
      .find(headers.headerValue("www-authenticate").orEmpty())
      ?.groupValues?.getOrNull(1)
      .normalizeMetadataText()
    val searchable = listOfNotNull(title, plainText, server, wwwAuthenticateRealm).joinToString(" ")
    // An empty page with no useful headers yields no metadata at all.
    if (searchable.isBlank() && title.isNullOrBlank()) return null

    val vendor = detectVendor(searchable)
    val model = detectModel(searchable, title)
    // Three forms are tried in order: a <dd> value, an input value attribute, then plain text. A
    // match needs at least 11 hex, colon, dot or dash characters.
    val macAddress =
      (
        Regex("""MAC Address\s*:.*?<dd>\s*([0-9A-Fa-f:.-]{11,})\s*</dd>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
          .find(html)
          ?.groupValues
          ?.getOrNull(1)
          ?: Regex("""MAC Address\s*:.*?value=["']([0-9A-Fa-f:.-]{11,})["']""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(html)
            ?.groupValues
            ?.getOrNull(1)
          ?: Regex("""MAC Address\s*:?\s*([0-9A-Fa-f:.-]{11,})""", RegexOption.IGNORE_CASE)
            .find(plainText ?: "")
            ?.groupValues
            ?.getOrNull(1)
      ).normalizeMacAddress()
    // The HTML form stops at the next tag, and the plain-text form stops at the line end.
    val firmwareVersion =
      (
        Regex("""Main F/W\s*:\s*([^<\n]+)""", RegexOption.IGNORE_CASE)
          .find(html)
          ?.groupValues
          ?.getOrNull(1)
          ?: Regex("""Main F/W\s*:\s*([^\n]+)""", RegexOption.IGNORE_CASE)
            .find(plainText ?: "")
            ?.groupValues
            ?.getOrNull(1)
      ).normalizeMetadataText()
    // A page with no vendor, model, title, MAC or firmware is treated as unidentified. Serial
    // numbers come only from the SUNMI identity API.
    if (vendor == "generic" && model == null && title.isNullOrBlank() && macAddress == null && firmwareVersion == null) {
      return null
    }
    return GenericLanMetadata(
      vendor = vendor,
      model = model,
      displayName = model ?: title,
      deviceTitle = title,
      macAddress = macAddress,
      firmwareVersion = firmwareVersion,
      serialNumber = null,
    )
  }

  /**
   * Both markers are required, so a page that mentions only umi.js is not treated as a shell.
   */
  private fun isSunmiUmiShell(html: String): Boolean =
    Regex("""window\.routerBase\s*=""", RegexOption.IGNORE_CASE).containsMatchIn(html) &&
      Regex("""(?:res/)?umi\.(?:js|css)""", RegexOption.IGNORE_CASE).containsMatchIn(html)

  /**
   * Posts opcode 0x100b and scans the reply's data array for an entry with errcode 1 and a
   * non-empty model and sn. A missing budget, a failed request or a JSON parse error gives null.
   */
  private fun readSunmiIdentity(
    origin: String,
    timeoutMs: Long,
  ): GenericLanMetadata? {
    if (timeoutMs <= MIN_METADATA_REMAINING_MS) return null
    val body =
      JSONObject()
        .put(
          "params",
          JSONArray().put(
            JSONObject()
              .put("opcode", "0x100b")
              .put("param", JSONObject()),
          ),
        ).put("timestamp", System.currentTimeMillis())
        .toString()
    val response =
      postSunmiText(
        "$origin/cgi-bin/api.cgi?opcode=0x100b",
        body,
        timeoutMs.toInt(),
      ) ?: return null
    return runCatching {
      val root = JSONObject(response)
      // runCatching is inline, so this return exits readSunmiIdentity directly with null.
      val data = root.optJSONArray("data") ?: return null
      for (index in 0 until data.length()) {
        val item = data.optJSONObject(index) ?: continue
        if (item.optString("opcode") != "0x100b" || item.optInt("errcode") != 1) continue
        val result = item.optJSONObject("result") ?: continue
        val model = result.optString("model").trim()
        val serialNumber = result.optString("sn").trim()
        if (model.isEmpty() || serialNumber.isEmpty()) continue
        // The model is fixed to "Sunmi Cloud Printer", and the device's own model goes into
        // deviceTitle.
        return GenericLanMetadata(
          vendor = "generic",
          model = "Sunmi Cloud Printer",
          displayName = "Sunmi Cloud Printer",
          deviceTitle = "SUNMI $model",
          macAddress = null,
          firmwareVersion = null,
          serialNumber = serialNumber,
        )
      }
      null
    }.getOrNull()
  }

  private fun isSunmiConfig(config: SdkPrinterConfig): Boolean =
    config.model.orEmpty().contains(Regex("""sunmi|\bnt(?:21|31|32)[a-z0-9_-]*\b""", RegexOption.IGNORE_CASE))

  private fun readSunmiStatus(
    host: String,
    serialNumber: String,
    timeoutMs: Int,
  ): SunmiLanStatus? {
    val encodedSn = URLEncoder.encode(serialNumber, StandardCharsets.UTF_8.toString())
    val response = postSunmiText("http://$host/cgi-bin/status.cgi?sn=$encodedSn&task_id=0", "", timeoutMs) ?: return null
    val values =
      response
        .lineSequence()
        .mapNotNull(::parseStatusLine)
        .toMap()
    // A reply missing either of these two keys is not treated as a status reply. Other missing
    // keys read as false.
    if (!values.containsKey("printing") || !values.containsKey("platen_opened")) return null
    return SunmiLanStatus(
      printing = values.statusYes("printing"),
      noPaper = values.statusYes("no_paper"),
      paperJam = values.statusYes("paper_jam"),
      paperNotTaken = values.statusYes("paper_not_taken"),
      platenOpened = values.statusYes("platen_opened"),
      thermalHeadOverheated = values.statusYes("thermal_head_overheated"),
      stepMotorOverheated = values.statusYes("step_motor_overheated"),
    )
  }

  private fun parseStatusLine(line: String): Pair<String, String>? {
    val index = line.indexOf(':')
    // Rejects lines with no colon or a leading colon. The split is at the first colon, so values
    // may contain colons.
    if (index <= 0) return null
    return line.substring(0, index).trim() to line.substring(index + 1).trim()
  }

  /**
   * A missing key gives null, which never equals "yes".
   */
  private fun Map<String, String>.statusYes(key: String): Boolean = this[key].equals("yes", ignoreCase = true)

  /**
   * Sends a hand-built HTTP/1.1 POST over a plain socket and returns the body text only for a 200
   * status. The port defaults to 80, and url.file keeps the query string.
   */
  private fun postSunmiText(
    urlString: String,
    body: String,
    timeoutMs: Int,
  ): String? =
    try {
      val url = URL(urlString)
      val port = if (url.port > 0) url.port else 80
      val path = url.file.ifEmpty { "/" }
      val payload = body.toByteArray(StandardCharsets.UTF_8)
      Socket().use { socket ->
        socket.connect(InetSocketAddress(url.host, port), timeoutMs)
        socket.soTimeout = timeoutMs
        val output = socket.getOutputStream()
        output.write(
          (
            buildString {
              append("POST ").append(path).append(" HTTP/1.1\r\n")
              append("Host: ").append(url.host).append("\r\n")
              append("Accept: application/json,text/plain\r\n")
              append("Content-Type: text/plain;charset=UTF-8\r\n")
              append("Content-Length: ").append(payload.size).append("\r\n")
              append("XSRF-TOKEN: \r\n")
              // Connection: close makes the device end the stream, so reading until EOF collects
              // the whole response.
              append("Connection: close\r\n\r\n")
            }
          ).toByteArray(StandardCharsets.UTF_8),
        )
        output.write(payload)
        output.flush()

        val response = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        val input = socket.getInputStream()
        // Reading stops once more than 131072 bytes have arrived, and such a response is
        // discarded.
        while (response.size() <= 131072) {
          val count = input.read(buffer)
          if (count < 0) break
          response.write(buffer, 0, count)
        }
        if (response.size() > 131072) return null
        val responseText = response.toString(StandardCharsets.UTF_8.name())
        val headerEnd = responseText.indexOf("\r\n\r\n")
        if (headerEnd < 0) return null
        val status = responseText.lineSequence().firstOrNull().orEmpty()
        if (!Regex("""^HTTP/\d(?:\.\d)? 200\b""").containsMatchIn(status)) return null
        responseText.substring(headerEnd + 4)
      }
    } catch (error: Exception) {
      Log.w(LOG_TAG, "SUNMI LAN HTTP request failed for $urlString", error)
      null
    }

  private fun detectVendor(source: String): String =
    when {
      // Star is tested first, so a page that mentions both brands is classed as star.
      Regex("""Star Micronics|mC-Print|CloudPRNT|\bTSP\d""", RegexOption.IGNORE_CASE).containsMatchIn(source) -> "star"
      Regex("""Epson|\bTM-[A-Z0-9-]+\b""", RegexOption.IGNORE_CASE).containsMatchIn(source) -> "epson"
      else -> "generic"
    }

  // Returns a product identifier matched by known model patterns in the page
  // text or title, or taken from a "<model> Network Utility" title. Returns
  // null when nothing matches.
  private fun detectModel(
    source: String,
    title: String?,
  ): String? {
    // This phrase returns a fixed label before any pattern is tried.
    if (Regex("""Ethernet WebSet System""", RegexOption.IGNORE_CASE).containsMatchIn(source)) {
      return "Ethernet WebSet POS"
    }
    val patterns =
      listOf(
        Regex("""\b(mC-Print[0-9A-Za-z-]*)\b""", RegexOption.IGNORE_CASE),
        Regex("""\b(TSP[0-9A-Za-z-]+)\b""", RegexOption.IGNORE_CASE),
        Regex("""\b(TM-[A-Z0-9-]+)\b""", RegexOption.IGNORE_CASE),
      )
    // Each pattern is tried on the page text, then on the title, before the next pattern is tried.
    // For example, "TM-T88VI" in the title still beats a later pattern.
    for (pattern in patterns) {
      val match = pattern.find(source) ?: title?.let { pattern.find(it) }
      val candidate = match?.groupValues?.getOrNull(1)?.trim()
      if (!candidate.isNullOrEmpty()) return candidate
    }
    // "<model> Network Utility" titles name the product inside the title
    // itself — extract the prefix as the model identifier.
    if (!title.isNullOrBlank()) {
      val productPrefix =
        title
          .replace(Regex("""\s+Network Utility$""", RegexOption.IGNORE_CASE), "")
          .trim()
      // For example, "Foo Printer Network Utility" gives "Foo Printer". A title of only "Network
      // Utility" is unchanged and gives null.
      if (productPrefix.isNotEmpty() && productPrefix != title) return productPrefix
    }
    return null
  }

  private fun extractTitle(html: String): String? =
    Regex("""<title[^>]*>(.*?)</title>""", RegexOption.IGNORE_CASE)
      .find(html)
      ?.groupValues
      ?.getOrNull(1)
      ?.replace(Regex("""\s+"""), " ")
      ?.trim()
      ?.takeIf { it.isNotEmpty() }

  /**
   * Script and style blocks are removed whole so their code does not add vendor or model words to
   * the searched text.
   */
  private fun stripHtml(html: String): String =
    html
      .replace(Regex("""<script[\s\S]*?</script>""", RegexOption.IGNORE_CASE), " ")
      .replace(Regex("""<style[\s\S]*?</style>""", RegexOption.IGNORE_CASE), " ")
      .replace(Regex("""<[^>]+>"""), " ")

  /**
   * Turns &nbsp; into a space and collapses runs of whitespace. A result that is blank becomes
   * null.
   */
  private fun String?.normalizeMetadataText(): String? =
    this
      ?.replace(Regex("&nbsp;", RegexOption.IGNORE_CASE), " ")
      ?.replace(Regex("""\s+"""), " ")
      ?.trim()
      ?.takeIf { it.isNotEmpty() }

  /**
   * For example, "00-11-22-aa-bb-cc" becomes "00:11:22:AA:BB:CC". Values with other characters, or
   * fewer than 11 characters, become null.
   */
  private fun String?.normalizeMacAddress(): String? =
    this
      ?.trim()
      ?.replace('-', ':')
      ?.replace('.', ':')
      ?.takeIf { it.isNotEmpty() }
      ?.uppercase()
      ?.takeIf { it.matches(Regex("^[0-9A-F:]{11,}$")) }

  /**
   * Header names are compared ignoring case. The status-line entry with a null key never matches,
   * and the first non-blank value is returned.
   */
  private fun Map<String?, List<String>>?.headerValue(name: String): String? =
    this
      ?.entries
      ?.firstOrNull { (key, _) -> key.equals(name, ignoreCase = true) }
      ?.value
      ?.firstOrNull { it.isNotBlank() }

  companion object {
    private const val LOG_TAG = "QualezoGenericLan"
    private const val DEFAULT_PORT = 9100
    // Bounds concurrent TCP dials during a subnet scan.
    private const val MAX_SCAN_CONCURRENCY = 64
    /**
     * Longest time printRaw waits for the host lock before reporting the printer busy.
     */
    private const val PRINT_LOCK_WAIT_MS = 3_000L
    /**
     * Pause after each job while still holding the lock, before the next job may connect.
     */
    private const val PRINT_SETTLE_MS = 800L
    /**
     * Budgets at or below this are not worth starting a metadata request for.
     */
    private const val MIN_METADATA_REMAINING_MS = 50L
  }
}

private suspend fun probeHost(
  semaphore: Semaphore,
  bridge: GenericLanPrinterBridge,
  host: String,
  connectTimeoutMs: Int,
  discoveredPrinters: ConcurrentHashMap<String, JSObject>,
  metadataTimeoutMs: Int,
) {
  semaphore.withPermit {
    if (bridge.canConnect(host, 9100, connectTimeoutMs)) {
      val metadata = bridge.probeMetadata(host, metadataTimeoutMs)
      discoveredPrinters[host] = bridge.buildDiscoveryPayload(host, metadata)
    }
  }
}

/**
 * Writes the bytes while a child coroutine closes the socket after timeoutMs. A write error is
 * rethrown as sendFailure, with a flag saying whether the deadline closed the socket.
 */
private suspend fun CoroutineScope.sendWithDeadline(
  socket: Socket,
  bytes: ByteArray,
  host: String,
  port: Int,
  timeoutMs: Int,
) {
  val timedOut = AtomicBoolean(false)
  val timeoutJob = launch {
    closeOnTimeout(timeoutMs, timedOut, socket)
  }

  try {
    socket.getOutputStream().apply {
      write(bytes)
      flush()
    }
  } catch (error: Exception) {
    throw GenericLanFailures.sendFailure(host, port, error, timedOut.get())
  } finally {
    timeoutJob.cancel()
  }
}

// Closes the socket once the deadline passes so a blocked write fails.
private suspend fun closeOnTimeout(
  timeoutMs: Int,
  timedOut: AtomicBoolean,
  socket: Socket,
) {
  delay(timeoutMs.toLong())
  // The flag is set before the close, so the writer's catch block sees true when the close caused
  // its exception.
  timedOut.set(true)
  runCatching { socket.close() }
}

private fun acquireWithTimeout(acquired: Ref.BooleanRef, lock: java.util.concurrent.Semaphore) {
  acquired.element = lock.tryAcquire(3000L, TimeUnit.MILLISECONDS)
}
