package io.qualezo.printers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import android.util.Base64;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.getcapacitor.JSObject;
import com.starmicronics.stario10.StarDeviceDiscoveryManager;
import io.qualezo.testing.WebApp;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Network printers: raw-port listeners on loopback or on the test namespace's LAN (build/test.sh). */
@RunWith(RobolectricTestRunner.class)
public class SdkPrinterTest {
  private static final String P = "QualezoSdkPrinter";
  private static final String PEER = System.getProperty("test.lan.peer");
  private static final byte[] JOB = {0x1B, 0x40, 'H', 'i', '\n', 0x1D, 0x56, 0x00};

  /** A printer's raw print port: keeps what each connection sent. */
  static final class RawPort implements AutoCloseable {
    final ServerSocket server = new ServerSocket();
    final List<byte[]> jobs = new CopyOnWriteArrayList<>();

    RawPort(String host, int port) throws Exception {
      server.setReuseAddress(true);
      server.bind(new InetSocketAddress(host, port));
      Thread accepting = new Thread(() -> {
        try {
          while (true) {
            try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
              jobs.add(in.readAllBytes());
            }
          }
        } catch (Exception closed) {
          // Server closed.
        }
      });
      accepting.setDaemon(true);
      accepting.start();
    }

    /** The first connection that sent anything (probes, validation and status connect and send nothing). */
    byte[] printed() {
      WebApp.until(() -> jobs.stream().anyMatch(job -> job.length > 0), 5_000);
      return jobs.stream().filter(job -> job.length > 0).findFirst().get();
    }

    @Override
    public void close() throws Exception {
      server.close();
    }
  }

  static JSObject config(String vendor, String host, Integer port) {
    JSObject config = new JSObject().put("vendor", vendor).put("transport", "lan").put("host", host);
    if (port != null) {
      config.put("port", port);
    }
    return new JSObject().put("config", config);
  }

  static JSObject print(JSObject call) {
    return call.put("data", Base64.encodeToString(JOB, Base64.NO_WRAP));
  }

  static JSONObject byVendor(JSONArray printers, String vendor) throws Exception {
    for (int i = 0; i < printers.length(); i++) {
      if (vendor.equals(printers.getJSONObject(i).getString("vendor"))) {
        return printers.getJSONObject(i);
      }
    }
    throw new AssertionError("no " + vendor + " printer in " + printers);
  }

  @After
  public void forgetStandInPrinters() {
    StarDeviceDiscoveryManager.clearPrinters();
    Discovery.clearDevices();
  }

  @Test
  public void discoversLanStarAndEpsonPrintersThenPrintsValidatesAndReadsStatusOfGenericAndEpson() throws Exception {
    assumeNotNull(PEER); // The LAN scan runs only inside build/test.sh's namespace.
    WebApp app = WebApp.start();
    try (RawPort lanPrinter = new RawPort(PEER, 9100); RawPort epson = new RawPort("127.0.0.1", 9100)) {
      StarDeviceDiscoveryManager.addPrinter("lan", "10.77.0.40", "TSP100IV");
      Discovery.addDevice(new DeviceInfo("TCP:127.0.0.1", "127.0.0.1", "TM-m30III"));
      JSONArray printers = app.call(P, "discover", new JSObject().put("timeoutMs", 1500), 15_000).data.getJSONArray("printers");
      assertEquals(3, printers.length());
      assertEquals(PEER, byVendor(printers, "generic").getString("host"));
      assertEquals("TSP100IV • 10.77.0.40", byVendor(printers, "star").getString("displayName"));
      assertEquals("127.0.0.1", byVendor(printers, "epson").getString("host"));
      WebApp.Reply refused = app.call(P, "discover", new JSObject().put("vendor", "zebra"));
      assertEquals("Unsupported SDK printer vendor: zebra", refused.message);

      assertTrue(app.call(P, "validate", config("generic", PEER, 9100)).success);
      WebApp.Reply printed = app.call(P, "printRaw", print(config("generic", PEER, null)));
      assertTrue(printed.toString(), printed.data.getJSObject("timing").has("nativeSendMs"));
      assertArrayEquals(JOB, lanPrinter.printed());
      assertTrue(app.call(P, "getStatus", config("generic", PEER, null)).data.getBool("online"));

      assertTrue(app.call(P, "validate", config("epson", "127.0.0.1", null)).success);
      assertTrue(app.call(P, "printRaw", print(config("epson", "127.0.0.1", null))).success);
      assertArrayEquals(JOB, epson.printed());
      JSObject status = app.call(P, "getStatus", config("epson", "127.0.0.1", null)).data;
      assertTrue(status.getBool("hardwareStatusSupported"));
      assertFalse(status.getBool("hasError"));
    }
  }
}
