/*
 * Drives the QualezoSdkPrinter plugin through WebApp calls against local TCP listeners, checking
 * discovery across the generic, Star and Epson vendors, raw printing, validation and status reads.
 * RawPort binds a server socket and records each connection's bytes on a background thread, so a
 * test can compare what arrived with the job it sent. Printers registered with
 * StarDeviceDiscoveryManager and Discovery during a test are cleared after it, so each test must
 * register its own. The first test needs the test.lan.peer property and binds port 9100 on that
 * address and on loopback, so it fails if either is already taken.
 */
package io.qualezo.printers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
  private static final String PLUGIN = "QualezoSdkPrinter";
  /**
   * Null unless the run sets test.lan.peer; only the first test needs it, and it asserts so before
   * doing anything else.
   */
  private static final String PEER = System.getProperty("test.lan.peer");
  /**
   * Every normal print sends these exact bytes and every printed() check compares against them, so
   * changing the array changes what all those checks expect.
   */
  private static final byte[] JOB = {0x1B, 0x40, 'H', 'i', '\n', 0x1D, 0x56, 0x00};

  /** A printer's raw print port: keeps what each connection sent. */
  static final class RawPort implements AutoCloseable {
    /**
     * Created unbound so that SO_REUSEADDR can be set before bind; setting it after binding would
     * have no effect.
     */
    final ServerSocket server = new ServerSocket();
    /**
     * Copy-on-write because the accept thread appends while the test thread streams over the list.
     */
    final List<byte[]> jobs = new CopyOnWriteArrayList<>();

    /**
     * Port 0 lets the OS pick a free port, which callers read back through server.getLocalPort().
     */
    RawPort(String host, int port) throws Exception {
      server.setReuseAddress(true);
      server.bind(new InetSocketAddress(host, port));
      Thread accepting = new Thread(() -> {
        try {
          while (true) {
            try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
              // readAllBytes blocks until the client closes its side, so each connection adds
              // exactly one entry, an empty one when it sent nothing.
              jobs.add(in.readAllBytes());
            }
          }
        } catch (Exception closed) {
          // Server closed.
        }
      });
      // Daemon so a blocked accept never keeps the JVM alive; close() ends the loop by making
      // accept throw.
      accepting.setDaemon(true);
      accepting.start();
    }

    /** The first connection that sent anything (probes, validation and status connect and send nothing). */
    byte[] printed() {
      // If no non-empty job has arrived when the wait ends, findFirst().get() throws
      // NoSuchElementException and the test fails there.
      WebApp.until(() -> jobs.stream().anyMatch(job -> job.length > 0), 5_000);
      return jobs.stream().filter(job -> job.length > 0).findFirst().get();
    }

    @Override
    public void close() throws Exception {
      // Closing the socket makes the pending accept throw, which ends the accept thread through
      // its catch.
      server.close();
    }
  }

  /**
   * Wraps a LAN config under the config key; a null port leaves the key out, so the plugin chooses
   * the port itself.
   */
  static JSObject config(String vendor, String host, Integer port) {
    JSObject config = new JSObject().put("vendor", vendor).put("transport", "lan").put("host", host);
    if (port != null) {
      config.put("port", port);
    }
    return new JSObject().put("config", config);
  }

  static JSObject print(JSObject call) {
    // Adds the job to the same object as base64 with NO_WRAP, so the string carries no line
    // breaks.
    return call.put("data", Base64.encodeToString(JOB, Base64.NO_WRAP));
  }

  /**
   * Returns the first entry whose vendor matches and throws an AssertionError quoting the whole
   * list when none does.
   */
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
    // Clearing both registries keeps printers added in one test from showing up in the next test's
    // discovery.
    StarDeviceDiscoveryManager.clearPrinters();
    Discovery.clearDevices();
  }

  @Test
  public void discoversLanStarAndEpsonPrintersThenPrintsValidatesAndReadsStatusOfGenericAndEpson() throws Exception {
    // Fails at once with a message when test.lan.peer is absent, instead of letting the scan time
    // out.
    assertNotNull("the LAN scan runs only inside build/test.sh's network namespace (test.lan.peer)", PEER);
    WebApp app = WebApp.start();
    // One listener on the LAN peer, which the generic scan finds, and one on loopback, where the
    // Epson device registered below points.
    try (RawPort lanPrinter = new RawPort(PEER, 9100); RawPort epson = new RawPort("127.0.0.1", 9100)) {
      StarDeviceDiscoveryManager.addPrinter("lan", "10.77.0.40", "TSP100IV");
      Discovery.addDevice(new DeviceInfo("TCP:127.0.0.1", "127.0.0.1", "TM-m30III"));
      // A discover call with no vendor returns all three: the generic scan finds the listener on
      // PEER, and Star and Epson return the devices registered just above. The 15-second call
      // timeout leaves room beyond the 1.5 s scan.
      JSONArray printers = app.call(PLUGIN, "discover", new JSObject().put("timeoutMs", 1500), 15_000).data.getJSONArray("printers");
      assertEquals(3, printers.length());
      assertEquals(PEER, byVendor(printers, "generic").getString("host"));
      // Star's displayName joins the model and the address with a bullet.
      assertEquals("TSP100IV • 10.77.0.40", byVendor(printers, "star").getString("displayName"));
      assertEquals("127.0.0.1", byVendor(printers, "epson").getString("host"));
      WebApp.Reply refused = app.call(PLUGIN, "discover", new JSObject().put("vendor", "zebra"));
      assertEquals("Unsupported SDK printer vendor: zebra", refused.message);

      assertTrue(app.call(PLUGIN, "validate", config("generic", PEER, 9100)).success);
      // The port is left out here although validate passed 9100; the job still reaches the
      // listener on 9100.
      WebApp.Reply printed = app.call(PLUGIN, "printRaw", print(config("generic", PEER, null)));
      assertTrue(printed.toString(), printed.data.getJSObject("timing").has("nativeSendMs"));
      // printed() skips the empty connections left by validate, so it returns the print's bytes.
      assertArrayEquals(JOB, lanPrinter.printed());
      assertTrue(app.call(PLUGIN, "getStatus", config("generic", PEER, null)).data.getBool("online"));

      assertTrue(app.call(PLUGIN, "validate", config("epson", "127.0.0.1", null)).success);
      assertTrue(app.call(PLUGIN, "printRaw", print(config("epson", "127.0.0.1", null))).success);
      assertArrayEquals(JOB, epson.printed());
      JSObject status = app.call(PLUGIN, "getStatus", config("epson", "127.0.0.1", null)).data;
      assertTrue(status.getBool("hardwareStatusSupported"));
      assertFalse(status.getBool("hasError"));
    }
  }

  /**
   * Binds port 0 for a free port and closes it at once, so nothing listens on the returned port
   * afterwards.
   */
  private static int freePort() throws Exception {
    try (ServerSocket probe = new ServerSocket(0)) {
      return probe.getLocalPort();
    }
  }

  @Test
  public void failuresNameTheirStageAndAStatusReadDuringAPrintReportsBusy() throws Exception {
    WebApp app = WebApp.start();
    int closed = freePort();
    // Connecting to the closed port fails, and the reply's code is print while the nested data
    // names connect as the stage.
    WebApp.Reply refused = app.call(PLUGIN, "printRaw", print(config("generic", "127.0.0.1", closed)));
    assertEquals("print", refused.code);
    assertEquals("connect", refused.data.getJSObject("data").getString("stage"));
    assertEquals("config.host is required for LAN printers.", app.call(PLUGIN, "validate", config("generic", " ", null)).message);
    assertEquals("config is required.", app.call(PLUGIN, "getStatus", null).message);
    assertFalse(app.call(PLUGIN, "getStatus", config("generic", "127.0.0.1", closed)).data.getBool("online"));

    // An Epson printer that drops the link during a large job: the failed job's status says offline.
    try (ServerSocket epson = new ServerSocket()) {
      // Set before bind, as in RawPort.
      epson.setReuseAddress(true);
      epson.bind(new InetSocketAddress("127.0.0.1", 9100));
      new Thread(() -> {
        try (Socket link = epson.accept()) {
          Thread.sleep(300);
          // SO_LINGER with a zero timeout turns the socket's close at the end of the try into a
          // reset, dropping the link about 300 ms after it was accepted.
          link.setSoLinger(true, 0);
        } catch (Exception gone) {
          // Server closed.
        }
      }).start();
      // 8 << 20 is 8,388,608 zero bytes, the large job that is meant to be still sending when the
      // link resets.
      JSObject job = config("epson", "127.0.0.1", null).put("data", Base64.encodeToString(new byte[8 << 20], Base64.NO_WRAP));
      // The failure's nested data carries the SDK reason and a status read after the failure.
      JSObject failed = app.call(PLUGIN, "printRaw", job, 15_000).data.getJSObject("data");
      assertEquals("CODE_ERR_DISCONNECT", failed.getString("reason"));
      assertFalse(failed.getJSObject("status").getBool("online"));
    }

    // Port 0 takes any free port, so this listener cannot clash with 9100.
    try (RawPort printer = new RawPort("127.0.0.1", 0)) {
      int port = printer.server.getLocalPort();
      // send starts the print without waiting for its reply; the returned handle is awaited by
      // reply() below.
      String printing = app.send(PLUGIN, "printRaw", print(config("generic", "127.0.0.1", port)));
      assertArrayEquals(JOB, printer.printed());
      // The print holds the host for a moment after sending; a status read does not wait for it.
      assertEquals("Busy", app.call(PLUGIN, "getStatus", config("generic", "127.0.0.1", port)).data.getString("statusText"));
      assertTrue(app.reply(printing, 5_000).success);
    }
  }

  @Test
  public void starPrintersAreFilteredByTransportAndSortedByNameAndEpsonSearchesOnlyTheLan() throws Exception {
    WebApp app = WebApp.start();
    // Two LAN Star printers, one without a model name, and a Bluetooth one that the LAN filter
    // must drop.
    StarDeviceDiscoveryManager.addPrinter("lan", "10.77.0.9", "mC-Print3");
    StarDeviceDiscoveryManager.addPrinter("lan", "10.77.0.8", null);
    StarDeviceDiscoveryManager.addPrinter("bluetooth", "00:11:62:00:00:01", "SM-L200");
    Discovery.addDevice(new DeviceInfo("TCP:127.0.0.1", null, "TM-T20III"));
    // The transport is given as " LAN " and still matches lan, so the plugin trims the name and
    // ignores its case.
    JSObject star = new JSObject().put("vendor", "star").put("transports", new JSONArray().put(" LAN ")).put("timeoutMs", 200);
    JSONArray printers = app.call(PLUGIN, "discover", star).data.getJSONArray("printers");
    assertEquals(2, printers.length());
    assertEquals("10.77.0.8", printers.getJSONObject(0).getString("displayName"));
    assertEquals("mC-Print3 • 10.77.0.9", printers.getJSONObject(1).getString("displayName"));

    JSObject epson = new JSObject().put("vendor", "epson").put("timeoutMs", 200);
    // With no transports given, Epson discovery searches the LAN and finds the TCP device; asking
    // only for bluetooth then finds nothing.
    assertEquals("127.0.0.1", app.call(PLUGIN, "discover", epson).data.getJSONArray("printers").getJSONObject(0).getString("host"));
    epson.put("transports", new JSONArray().put("bluetooth"));
    assertEquals(0, app.call(PLUGIN, "discover", epson).data.getJSONArray("printers").length());
  }
}
