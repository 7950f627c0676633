/*
 * Runs the VivaLocalTerminal plugin against a fake payment terminal served over HTTPS on the test
 * network. It checks that the plugin probes, sells, reads and aborts sessions only while the
 * terminal's certificate matches a pinned SHA-256 fingerprint. setUp makes a fresh EC key pair
 * with keytool, serves it from an HttpsServer bound to the peer address, and records the
 * certificate's fingerprint. serve() keeps every sale body in the shared sessions map, so tests
 * can compare exactly what the plugin sent. The second test checks refusals: a public host, a
 * private host outside the device's subnets, a wrong fingerprint, and a grant for another
 * installation.
 */
package io.qualezo.sunmi.viva;

import static io.qualezo.sunmi.viva.VivaPaymentTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.provider.Settings;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.qualezo.testing.TestAndroidKeyStore;
import io.qualezo.testing.WebApp;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * VivaLocalTerminal against a fake Viva terminal: an HTTPS server with a self-signed certificate on
 * the test LAN (10.77.0.0/24 of build/test.sh's network namespace, which the test asserts).
 */
@RunWith(RobolectricTestRunner.class)
public class VivaLocalTerminalTest {
  /**
   * Sale request bodies keyed by sessionId. The server's threads write them and the test thread
   * reads them, hence the concurrent map.
   */
  private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
  private HttpsServer terminal;
  private String host;
  private String fingerprint;

  @Before
  public void setUp() throws Exception {
    // The server binds to this address, so the plugin sees a private address inside one of the
    // device's own subnets.
    host = System.getProperty("test.lan.peer");
    assertNotNull("runs inside build/test.sh's network namespace (test.lan.peer)", host);
    TestAndroidKeyStore.install();
    // Sets the same installation id that capability(VivaOfflineTest.DEVICE) puts into the grant,
    // so that grant matches this device and any other id does not.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, VivaOfflineTest.DEVICE);
    // The terminal's key and self-signed certificate, made by the JDK's keytool.
    File file = File.createTempFile("viva-terminal", ".p12");
    // createTempFile only reserves a unique name. Deleting the file lets keytool create the
    // keystore itself rather than open an existing empty file.
    file.delete();
    file.deleteOnExit();
    // keytool must exit with 0. inheritIO sends its output to the test log, and the certificate is
    // valid for two days.
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t",
        "-keyalg", "EC", "-dname", "CN=Viva terminal", "-validity", "2", "-keystore", file.getPath(), "-storepass", "terminal")
        .inheritIO().start().waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file)) {
      keys.load(in, "terminal".toCharArray());
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, "terminal".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    // Only key managers are given, because the server verifies no client certificate. The null
    // random source means the default one.
    tls.init(managers.getKeyManagers(), null, null);
    // Port 0 takes any free port, which the tests read back through getAddress().getPort(). A
    // backlog of 0 leaves the system default.
    terminal = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 0), 0);
    terminal.setHttpsConfigurator(new HttpsConfigurator(tls));
    terminal.createContext("/pos/v1/", this::serve);
    terminal.start();
    // Builds the fingerprint as uppercase hex bytes, each prefixed with a colon, for example
    // ":AB:01…". substring(1) then drops the leading colon.
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("t").getEncoded())) {
      hex.append(String.format(":%02X", b));
    }
    fingerprint = hex.substring(1);
  }

  @After
  public void tearDown() {
    if (terminal != null) {
      terminal.stop(0);
    }
  }

  /** The terminal's REST API: a sale opens a session, abort ends it, a session read reports it. */
  private void serve(HttpExchange exchange) {
    // Closing the response body in try-with-resources ends the exchange after the reply is
    // written.
    try (OutputStream out = exchange.getResponseBody()) {
      String path = exchange.getRequestURI().getPath();
      // A session read takes the id after the 17-character prefix "/pos/v1/sessions/" and gets
      // null for an unknown id. Every other path parses the request body as JSON.
      JSONObject sale = path.startsWith("/pos/v1/sessions/") ? sessions.get(path.substring(17))
          : new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // Any reply that still carries "message" goes out as a 404. The branches below replace it
      // only for known cases.
      JSONObject reply = new JSONObject().put("message", "Session not found");
      if (path.equals("/pos/v1/sale")) {
        // Stores the whole sale body, so a test can compare it field for field, and reports the
        // session as Processing.
        sessions.put(sale.getString("sessionId"), sale);
        reply = new JSONObject().put("sessionId", sale.getString("sessionId")).put("state", "Processing");
      } else if (path.equals("/pos/v1/abort") && sessions.containsKey(sale.getString("sessionId"))) {
        // Marks the stored body itself as Aborted and returns it, so a later read of that session
        // reports Aborted through optString("state").
        reply = sessions.get(sale.getString("sessionId")).put("state", "Aborted");
      } else if (sale != null && !path.equals("/pos/v1/abort")) {
        // A session read echoes the stored state, or Success when none was set, and puts the
        // amount under payloadData.saleResponse. The abort check keeps an abort of an unknown
        // session at 404.
        reply = new JSONObject().put("sessionId", sale.getString("sessionId")).put("state", sale.optString("state", "Success"))
            .put("payloadData", new JSONObject().put("saleResponse", new JSONObject().put("amount", sale.getInt("amount"))));
      }
      byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(reply.has("message") ? 404 : 200, body.length);
      out.write(body);
    } catch (Exception error) {
      // The handler cannot throw checked exceptions, such as JSONException or IOException, so they
      // are wrapped.
      throw new IllegalStateException(error);
    }
  }

  /**
   * The input that provisionOfflineCapability takes: a grant for the given installation plus
   * reader id, terminal host, port and pinned fingerprint.
   */
  private JSObject capability(String installationId) throws Exception {
    return JSObject.fromJSONObject(VivaOfflineTest.grant(installationId)).put("readerId", "reader-1").put("host", host)
        .put("port", terminal.getAddress().getPort()).put("certificateFingerprint", fingerprint);
  }

  @Test
  public void probesThenSellsOnTheTerminalPinnedToItsCertificate() throws Exception {
    WebApp app = WebApp.start();
    JSObject network = app.call("VivaLocalTerminal", "getNetworkInfo", null).data;
    // The peer address must be one of the device's IPv4 addresses. The suggested prefix is that
    // address up to and including its last dot.
    assertTrue(network.toString(), network.getJSONArray("ipv4Addresses").toString().contains("\"" + host + "\""));
    assertEquals(host.substring(0, host.lastIndexOf('.') + 1), network.getString("suggestedHostPrefix"));

    JSObject endpoint = data("host", host, "port", terminal.getAddress().getPort());
    // A probe without a pinned fingerprint still connects. It reports the HTTP status, here
    // serve()'s 404, and the fingerprint as bare hex without colons.
    JSObject probe = app.call("VivaLocalTerminal", "probe", endpoint).data;
    assertTrue(probe.getBoolean("reachable"));
    assertEquals(404, probe.getInt("statusCode"));
    assertEquals(fingerprint.replace(":", ""), probe.getString("certificateFingerprint"));

    // From here the endpoint pins the fingerprint. getSession and abort below reuse this same
    // object.
    endpoint.put("certificateFingerprint", fingerprint);
    JSObject sale = app.call("VivaLocalTerminal", "sale", data("host", host, "port", terminal.getAddress().getPort(),
        "certificateFingerprint", fingerprint, "sessionId", "s-1", "amount", 1250, "merchantReference", "order-7")).data;
    assertEquals("Processing", sale.getString("state"));
    // The string comparison also fixes the key order and the plugin's defaults: empty
    // customerTrns, no preauth, zero tip, CardPresent, receipt and result shown, and the currency
    // code.
    assertEquals("{\"sessionId\":\"s-1\",\"amount\":1250,\"merchantReference\":\"order-7\",\"customerTrns\":\"\",\"preauth\":false,"
        + "\"tipAmount\":0,\"paymentMethod\":\"CardPresent\",\"showTransactionResult\":true,\"showReceipt\":true,\"currencyCode\":978}",
        sessions.get("s-1").toString());
    // The stored sale has no state, so serve() answers Success. The plugin lifts
    // payloadData.saleResponse to the top level of its result.
    JSObject session = app.call("VivaLocalTerminal", "getSession", endpoint.put("sessionId", "s-1")).data;
    assertEquals("Success", session.getString("state"));
    assertEquals(1250, session.getJSONObject("saleResponse").getInt("amount"));
    // endpoint now carries sessionId s-1, so this abort ends the sale made above.
    assertEquals("Aborted", app.call("VivaLocalTerminal", "abort", endpoint).data.getString("state"));

    // Offline: the stored capability names the terminal and the ISV fee.
    assertTrue(app.call("VivaLocalTerminal", "provisionOfflineCapability", capability(VivaOfflineTest.DEVICE)).data.getBoolean("available"));
    // The scope matches the grant's restaurantId and userId and the readerId added by
    // capability().
    JSObject reader = data("restaurantId", "r-1", "userId", "u-1", "readerId", "reader-1");
    assertTrue(app.call("VivaLocalTerminal", "getOfflineCapabilityStatus", reader).data.getBoolean("available"));
    JSObject offline = app.call("VivaLocalTerminal", "saleOffline",
        reader.put("sessionId", "s-2").put("amountCents", 2000).put("merchantReference", "order-8")).data;
    assertEquals("Processing", offline.getString("state"));
    // The ISV fee is worked out from the grant: 20 fixed plus 150 bps of 2000 (30) gives 50. The
    // client credentials, source code and merchant id come from the grant too.
    assertEquals("{\"clientId\":\"isv-1\",\"clientSecret\":\"isv-secret\",\"amount\":50,\"sourceCode\":\"SC-1\",\"terminalMerchantId\":\"M-1\"}",
        sessions.get("s-2").getJSONObject("isvDetails").toString());
  }

  @Test
  public void refusesPublicHostsOtherCertificatesAndOtherInstallations() throws Exception {
    WebApp app = WebApp.start();
    // A public address is refused with an error before any connection is made.
    WebApp.Reply publicHost = app.call("VivaLocalTerminal", "probe", data("host", "203.0.113.7", "port", 443));
    assertEquals("VIVA_LOCAL_INVALID_ARGUMENT", publicHost.code);
    assertEquals("host must be a private or link-local IPv4 address", publicHost.message);
    // A private address outside the device's own subnets is not dialled.
    JSObject elsewhere = app.call("VivaLocalTerminal", "probe", data("host", "192.168.213.7", "port", 443)).data;
    // A private address outside the device's subnets is no error; it is reported unreachable with
    // status 0.
    assertFalse(elsewhere.getBoolean("reachable"));
    assertEquals(0, elsewhere.getInt("statusCode"));

    JSObject otherCertificate = data("host", host, "port", terminal.getAddress().getPort(), "sessionId", "s-3",
        "certificateFingerprint", "00".repeat(32));
    // A fingerprint that differs from the served certificate's makes the request fail.
    WebApp.Reply refused = app.call("VivaLocalTerminal", "getSession", otherCertificate);
    assertEquals("VIVA_LOCAL_REQUEST_FAILED", refused.code);
    assertTrue(refused.message, refused.message.contains("fingerprint changed"));
    assertTrue(sessions.isEmpty());

    // The grant names an installation other than the ANDROID_ID set in setUp, so provisioning is
    // refused.
    WebApp.Reply foreign = app.call("VivaLocalTerminal", "provisionOfflineCapability", capability("0000000000000000"));
    assertEquals("Viva offline capability belongs to another installation", foreign.message);
  }
}
