package io.qualezo.sunmi.printerbridge

import com.getcapacitor.JSObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private suspend fun probeHost(
  semaphore: Semaphore,
  bridge: GenericLanPrinterBridge,
  host: String,
  connectTimeoutMs: Int,
  discoveredPrinters: ConcurrentHashMap<String, JSObject>,
  metadataTimeoutMs: Int,
) {
  // The permit caps concurrent probes, and each probe holds it until its payload is stored.
  semaphore.withPermit {
    // Only hosts accepting port 9100 get an entry, keyed by host.
    if (bridge.canConnect(host, 9100, connectTimeoutMs)) {
      val metadata = bridge.probeMetadata(host, metadataTimeoutMs)
      discoveredPrinters[host] = bridge.buildDiscoveryPayload(host, metadata)
    }
  }
}
