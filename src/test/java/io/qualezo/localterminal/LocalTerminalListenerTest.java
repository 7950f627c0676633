package io.qualezo.localterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import com.getcapacitor.JSObject;
import io.qualezo.testing.WebApp;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs inside build/test.sh's network namespace: the app listens on test.lan.host, the terminal dials from test.lan.peer. */
@RunWith(RobolectricTestRunner.class)
public class LocalTerminalListenerTest {
  private static final String PLUGIN = "LocalTerminalListener";
  private static final String HOST = System.getProperty("test.lan.host");
  private static final String PEER = System.getProperty("test.lan.peer");

  private static int freePort() throws Exception {
    try (ServerSocket probe = new ServerSocket(0)) {
      return probe.getLocalPort();
    }
  }

  private static JSObject args(String key, Object value) {
    JSObject data = new JSObject();
    data.put(key, value);
    return data;
  }

  private static Socket dial(String from, String to, int port) throws Exception {
    Socket terminal = new Socket();
    terminal.bind(new InetSocketAddress(from, 0));
    terminal.connect(new InetSocketAddress(to, port), 5_000);
    terminal.setSoTimeout(5_000);
    return terminal;
  }

  /** Waits until the listener has delivered at least count events. */
  private static List<WebApp.Reply> events(WebApp app, String listener, int count) {
    long deadline = System.currentTimeMillis() + 5_000;
    while (app.replies(listener).size() < count) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("events so far: " + app.replies(listener));
      }
      WebApp.idle();
      WebApp.sleep(10);
    }
    return app.replies(listener);
  }

  @Test
  public void terminalConnectsIsAnsweredReportsDataReceivesSendsAndIsDroppedOnStop() throws Exception {
    WebApp app = WebApp.start();
    String connection = app.listen(PLUGIN, "connection");
    String data = app.listen(PLUGIN, "data");
    int port = freePort();

    WebApp.Reply listening = app.call(PLUGIN, "listen", args("port", port));
    assertTrue(listening.toString(), listening.data.getBool("listening"));
    assertEquals(port, (int) listening.data.getInteger("port"));

    Socket terminal = dial(PEER, HOST, port);
    JSObject connected = events(app, connection, 1).get(0).data;
    assertTrue(connected.getBool("connected"));
    assertEquals(PEER, connected.getString("remoteAddress"));

    InputStream fromApp = terminal.getInputStream();
    terminal.getOutputStream().write(0x05);
    assertEquals(0x06, fromApp.read());
    // A frame is passed on whole, 05 inside it and as its LRC byte included.
    byte[] frame = {0x02, 0x41, 0x05, 0x03, 0x05};
    terminal.getOutputStream().write(frame);
    assertArrayEquals(frame, Base64.decode(events(app, data, 1).get(0).data.getString("data"), Base64.NO_WRAP));

    WebApp.Reply sent = app.call(PLUGIN, "send", args("data", Base64.encodeToString(new byte[] {0x06, 0x15}, Base64.NO_WRAP)));
    assertTrue(sent.toString(), sent.success);
    assertEquals(0x06, fromApp.read());
    assertEquals(0x15, fromApp.read());

    JSObject status = app.call(PLUGIN, "getStatus", null).data;
    assertTrue(status.getBool("listening"));
    assertTrue(status.getBool("connected"));
    assertEquals(PEER, status.getString("remoteAddress"));
    assertTrue(status.toString(), status.getJSONArray("localAddresses").toString().contains("\"" + HOST + "\""));

    assertTrue(app.call(PLUGIN, "stop", null).success);
    assertEquals(-1, fromApp.read());
    assertFalse(events(app, connection, 2).get(1).data.getBool("connected"));
    status = app.call(PLUGIN, "getStatus", null).data;
    assertFalse(status.getBool("listening"));
    assertFalse(status.getBool("connected"));
    terminal.close();
  }

  @Test
  public void refusesBadPortsAddressesPeersAndSends() throws Exception {
    WebApp app = WebApp.start();
    String connection = app.listen(PLUGIN, "connection");
    assertEquals("Terminal listener port must be an integer between 1024 and 65535", app.call(PLUGIN, "listen", args("port", 80)).message);
    JSObject publicAddress = args("port", 4000);
    publicAddress.put("allowedRemoteAddress", "8.8.8.8");
    assertEquals("Terminal address must be a private IPv4 address", app.call(PLUGIN, "listen", publicAddress).message);

    assertEquals("send needs base64 data", app.call(PLUGIN, "send", null).message);
    assertEquals("send needs base64 data", app.call(PLUGIN, "send", args("data", "not base64!")).message);
    assertEquals("No terminal is connected", app.call(PLUGIN, "send", args("data", "BQ==")).message);

    // A loopback peer is not a private LAN address; a private peer other than the allowed one is refused too.
    int port = freePort();
    assertTrue(app.call(PLUGIN, "listen", args("port", port)).success);
    try (Socket loopback = dial("127.0.0.1", "127.0.0.1", port)) {
      assertEquals(-1, loopback.getInputStream().read());
    }
    JSObject onlyHost = args("port", port);
    onlyHost.put("allowedRemoteAddress", HOST);
    // The same port with another filter replaces the server at once.
    WebApp.Reply relisten = app.call(PLUGIN, "listen", onlyHost);
    assertTrue(relisten.toString(), relisten.success);
    try (Socket other = dial(PEER, HOST, port)) {
      assertEquals(-1, other.getInputStream().read());
    }
    assertFalse(app.call(PLUGIN, "getStatus", null).data.getBool("connected"));
    assertTrue(app.replies(connection).isEmpty());
    app.call(PLUGIN, "stop", null);
  }
}
