/*
 * Tests offline App2App payments through the VivaPayment plugin and VivaOfflinePayments. A
 * loopback HttpServer plays the POS server: it issues offline grants and settlement states and
 * logs every request. The payment app is simulated with the helpers from VivaPaymentTest. The main
 * test walks one attempt through prepare, sale, a timeout into unknown, recovery by setOnline and
 * a transactionDetails lookup to locally_approved, then settlement refresh and grant removal. The
 * other tests check that a stale answer at launch leaves the payments readable, and that
 * administrator release depends on the beta package name.
 */
package io.qualezo.sunmi.viva;

import static io.qualezo.sunmi.viva.VivaPaymentTest.answer;
import static io.qualezo.sunmi.viva.VivaPaymentTest.data;
import static io.qualezo.sunmi.viva.VivaPaymentTest.installViva;
import static io.qualezo.sunmi.viva.VivaPaymentTest.parameters;
import static io.qualezo.sunmi.viva.VivaPaymentTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;
import io.qualezo.payments.OfflineApp2App;
import io.qualezo.payments.OfflineApp2AppCapabilityStore;
import io.qualezo.testing.TestAndroidKeyStore;
import io.qualezo.testing.WebApp;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VivaOfflineTest {
  /**
   * Written as ANDROID_ID in setUp and reused by VivaLocalTerminalTest, so grants issued for it
   * match the device.
   */
  public static final String DEVICE = "5f1c0a7e9b2d4c61";

  /**
   * Each request as "METHOD URI" in arrival order. The main test asserts them by index (0 is the
   * grant fetch, 1 is the settlement refresh).
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private HttpServer server;
  private String serverUrl;

  /** An offline grant as the POS server issues it: valid from a minute ago for a day. */
  public static JSONObject grant(String installationId) throws Exception {
    // issuedAt one minute in the past and expiresAt one day ahead keep the grant valid whenever
    // the test runs. The fee is 20 cents fixed plus 150 bps.
    long now = System.currentTimeMillis();
    return new JSONObject().put("version", 1).put("capabilityId", "0b5e8f0e-3d0c-4c2f-9a41-6a1f0c2b7d55")
        .put("credentialVersion", 3).put("merchantId", "M-1").put("isvClientId", "isv-1")
        .put("isvClientSecret", "isv-secret").put("isvSourceCode", "SC-1").put("feeMode", "fixed_plus_percent")
        .put("feeFixedCents", 20).put("feePercentBps", 150).put("currencyCode", 978).put("restaurantId", "r-1")
        .put("userId", "u-1").put("installationId", installationId)
        .put("issuedAt", Instant.ofEpochMilli(now - 60_000).toString())
        .put("expiresAt", Instant.ofEpochMilli(now + 86_400_000).toString());
  }

  static JSONObject items() throws Exception {
    return new JSONObject().put("items", new JSONArray().put(new JSONObject().put("name", "Soup").put("qty", 1)));
  }

  /**
   * The given pairs plus restaurantId r-1 and userId u-1, which match the grant's scope.
   */
  static JSObject scope(Object... more) throws Exception {
    JSObject scope = data(more);
    return scope.put("restaurantId", "r-1").put("userId", "u-1");
  }

  /** The POS server: offline grants for the installation that asks, and settlement states. */
  @Before
  public void setUp() throws Exception {
    TestAndroidKeyStore.install();
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    // Loopback only, on any free port.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/api/", exchange -> {
      try (OutputStream out = exchange.getResponseBody()) {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        // A path ending in /offline-capability gets a grant for the installationId in the request
        // body. Every other path gets a settled state with a canonical order id.
        byte[] json = (exchange.getRequestURI().getPath().endsWith("/offline-capability")
            ? new JSONObject().put("success", true).put("capability", grant(new JSONObject(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("installationId")))
            : new JSONObject().put("success", true).put("providerSettlementState", "settled").put("canonicalOrderId", 41))
            .toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, json.length);
        out.write(json);
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    });
    server.start();
    // Passed to WebApp.start as the server origin that the plugin calls.
    serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void offlineSaleIsSavedHandedToVivaAndRecoveredAfterATimeout() throws Exception {
    installViva();
    WebApp app = WebApp.start(null, serverUrl);
    // Viva names its terminal in its answers: here an abort's.
    String abort = app.send("VivaPayment", "abort", data("merchantID", "M-1"));
    answer(app, started(app), "action=abort&status=success&sourceTerminalId=TID-1");
    app.reply(abort, 5_000);

    assertTrue(app.call("VivaPayment", "provisionOffline", scope()).data.getBoolean("available"));
    // Provisioning fetches the grant from the server; this is the first request logged.
    assertEquals("POST /api/viva/readers/viva-app2app/offline-capability", requests.get(0));
    assertTrue(app.call("VivaPayment", "getOfflineStatus", scope()).data.getBoolean("available"));

    // A prepared sale that never went to Viva can be dropped.
    String dropped = app.call("VivaPayment", "prepareOfflineSale", scope("cartInstanceId", "cart-0", "amountCents", 700,
        "sourceSnapshot", items())).data.getJSONObject("attempt").getString("clientOperationId");
    assertEquals("cancelled", app.call("VivaPayment", "cancelPreparedOfflineSale", scope("clientOperationId", dropped))
        .data.getJSONObject("attempt").getString("state"));

    JSONObject attempt = app.call("VivaPayment", "prepareOfflineSale", scope("cartInstanceId", "cart-1",
        "amountCents", 1250, "sourceSnapshot", items())).data.getJSONObject("attempt");
    String operation = attempt.getString("clientOperationId");
    String session = attempt.getString("sessionId");
    String sale = app.send("VivaPayment", "saleOffline", scope("clientOperationId", operation));
    Uri request = started(app);
    // ISV_amount is worked out from the grant: 20 fixed plus 150 bps of 1250 (18.75) is 38.75,
    // which the request carries as 39. clientTransactionId is the attempt's sessionId.
    assertEquals("action=sale merchantKey=M-1 amount=1250 tipAmount=0 clientTransactionId=" + session
        + " show_receipt=false show_rating=false show_transaction_result=false ISV_amount=39 ISV_clientId=isv-1"
        + " ISV_clientSecret=isv-secret ISV_sourceCode=SC-1 ISV_currencyCode=978", parameters(request));
    // A failure answer whose message says TIMEOUT leaves the attempt unknown rather than failed.
    answer(app, request, "action=sale&status=fail&message=Transaction+TIMEOUT&clientTransactionId=" + session);
    JSObject unknown = app.reply(sale, 5_000).data;
    assertEquals("unknown", unknown.getJSONObject("attempt").getString("state"));
    assertEquals("timeout", unknown.getString("failureReason"));
    // Administrator release is for the beta app only.
    assertEquals("VIVA_OFFLINE_UNAVAILABLE", app.call("VivaPayment", "releaseUnknownOfflineSale", scope("clientOperationId",
        operation, "cartInstanceId", "cart-1", "journalVersion", 1, "noCardPresented", true)).code);
    assertTrue(WebApp.logs("VivaPayment").contains("Offline App2App refused: IllegalStateException: Beta Demo only"));
    // While an offline attempt is unknown, an ordinary online sale is refused.
    assertEquals("VIVA_RECOVERY_REQUIRED", app.call("VivaPayment", "sale", data("merchantID", "M-1", "amount", 5)).code);

    // Recovery, once the first retry is due (1 s): Viva goes online, then looks the sale up.
    WebApp.sleep(1_100);
    String online = app.send("VivaPayment", "recoverOffline", scope());
    request = started(app);
    // The first recovery step sends setOnline with a callback host of its own.
    assertEquals("offline-viva-online", Uri.parse(request.getQueryParameter("callback")).getHost());
    answer(app, request, "action=setOnline&status=success");
    assertTrue(app.reply(online, 5_000).success);
    String lookup = app.send("VivaPayment", "recoverOffline", scope());
    request = started(app);
    // The second step looks the sale up by its session id and the TID-1 kept from the abort's
    // answer.
    assertEquals("action=transactionDetails merchantID=M-1 clientTransactionId=" + session + " sourceTerminalId=TID-1",
        parameters(request));
    answer(app, request, "action=transactionDetails&status=success&transactionType=Sale&authorisationCode=A-1&amount=1250&transactionId=T-9");
    JSObject approved = app.reply(lookup, 5_000).data;
    assertEquals("locally_approved", approved.getJSONObject("attempt").getString("state"));
    assertEquals("T-9", approved.getJSONObject("attempt").getString("providerTransactionId"));

    JSONArray payments = app.call("VivaPayment", "getOfflinePayments", scope()).data.getJSONArray("payments");
    // Two attempts: the cancelled one from cart-0 and the approved one.
    assertEquals(2, payments.length());
    assertTrue(payments.toString().contains("\"clientOperationId\":\"" + operation + "\""));
    JSObject settled = app.call("VivaPayment", "refreshOfflineSettlement", scope("clientOperationId", operation)).data;
    assertEquals("settled", settled.getJSONObject("attempt").getString("providerSettlementState"));
    // The refresh asks the server with the operation id and the device's installation id; it is
    // the second request.
    assertEquals("GET /api/offline-pos/viva-local-replay?clientOperationId=" + operation + "&deviceId=" + DEVICE, requests.get(1));
    // With the only open attempt approved, recovery has nothing due and reports deferred.
    assertTrue(app.call("VivaPayment", "recoverOffline", scope()).data.getBoolean("deferred"));

    // cart-1 already has an approved attempt, so preparing it again is refused.
    assertEquals("VIVA_OFFLINE_CART_PAID", app.call("VivaPayment", "prepareOfflineSale", scope("cartInstanceId", "cart-1",
        "amountCents", 1250, "sourceSnapshot", items())).code);
    assertTrue(app.call("VivaPayment", "clearOfflineGrant", null).success);
    JSObject cleared = app.call("VivaPayment", "getOfflineStatus", scope()).data;
    assertFalse(cleared.getBoolean("available"));
    assertEquals("not_provisioned", cleared.getString("reason"));
  }

  @Test
  public void anUnknownOfflineAnswerAtLaunchLeavesThePaymentsReadable() throws Exception {
    // An answer for a nonce the app never issued, delivered as the launch intent.
    Intent stale = new Intent(Intent.ACTION_VIEW, Uri.parse("fiestdashboard://offline-viva-result/no-such-nonce?action=sale&status=success"));
    WebApp app = WebApp.start(stale, serverUrl);
    WebApp.Reply read = app.call("VivaPayment", "getOfflinePayments", scope());
    assertTrue(read.toString(), read.success);
    assertEquals(0, read.data.getJSONArray("payments").length());
    // The stale answer must not lead to a failed save.
    assertFalse(WebApp.logs("VivaPayment").toString().contains("could not be saved"));
  }

  @Test
  public void administratorReleaseIsForTheBetaAppOnItsOwnBetaHost() throws Exception {
    // Reports the beta package name and leaves everything else to the application context.
    Context beta = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public String getPackageName() {
        return "io.qualezo.dashboard.beta";
      }
    };
    String origin = "https://beta.dashboard.posapp.example";
    // Stores the grant straight into the beta context's store under the beta origin, without
    // asking the server.
    new OfflineApp2AppCapabilityStore(beta).provision(new OfflineApp2App.Scope(origin, "r-1", "u-1", DEVICE),
        grant(DEVICE), System.currentTimeMillis());
    VivaOfflinePayments offline = new VivaOfflinePayments(beta, origin, "fiestdashboard");
    JSONObject attempt = offline.prepare("r-1", "u-1", "cart-1", 1250, items(), "TID-1").getJSONObject("attempt");
    String operation = attempt.getString("clientOperationId");
    // The attempt's updatedAt is passed below as the journal version that releaseUnknown checks.
    long version = attempt.getLong("updatedAt");

    // Past both beta checks, the attempt itself decides: a sale never handed to Viva is not released.
    assertEquals("Payment changed or Viva is still checking it", assertThrows(IllegalStateException.class,
        () -> offline.releaseUnknown("r-1", "u-1", operation, "cart-1", version, false)).getMessage());
    // The application context has a different package name, so the same release is refused with
    // Beta Demo only.
    VivaOfflinePayments production = new VivaOfflinePayments(RuntimeEnvironment.getApplication(), origin, "fiestdashboard");
    assertEquals("Beta Demo only", assertThrows(IllegalStateException.class,
        () -> production.releaseUnknown("r-1", "u-1", operation, "cart-1", version, false)).getMessage());
  }
}
