/*
 * Runs the SumUpPayment plugin through MainActivity's bridge, with PaymentStandIn setting the
 * outcome of the next payment and the saved card reader. Card-reader calls that open an SDK screen
 * go through SumUpPaymentProxyActivity; throughProxy plays Android by building the proxy and the
 * ReaderScreenActivity it starts, then handing both results back. Tap to Pay checkouts instead
 * wait for SumUpPaymentService, which startPaymentService builds. SDK state is process-wide, so
 * logOut after every test clears the reader and logs out, and each test logs in before its
 * checkouts.
 */
package io.qualezo.sunmi.sumup;

import static io.qualezo.testing.WebApp.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.nfc.NfcAdapter;
import com.fenvevo.merchant.reader.api.ReaderScreenActivity;
import com.fenvevo.standin.PaymentStandIn;
import com.getcapacitor.JSObject;
import io.qualezo.testing.WebApp;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Card reader and Tap to Pay, through MainActivity's bridge as the web app calls them. */
@RunWith(RobolectricTestRunner.class)
public class SumUpPaymentTest {
  private static final String PLUGIN = "SumUpPayment";
  /**
   * Recreated before every test by start, so each test has its own activity and bridge.
   */
  private WebApp app;

  @Before
  public void start() {
    app = WebApp.start();
    // Bluetooth and location are granted, so the card reader's permission check passes; the
    // refusal test revokes location itself.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
      Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  @After
  public void logOut() {
    // The SDK state is process-wide: leave both SDKs logged out and no reader connected.
    PaymentStandIn.setCardReader(null, null, null);
    // Asserting success here also checks that logout works whether or not the test logged in.
    assertTrue(app.call(PLUGIN, "logout", null).success);
  }

  /** Plays Android and the SDK: the proxy the plugin started, the SDK screen it starts, both results handed back. */
  private JSObject throughProxy(String callbackId) {
    // The plugin starts the proxy for a result; its class and manifest entry are checked, as
    // Android starts only a declared activity.
    ShadowActivity.IntentForResult toProxy = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals(SumUpPaymentProxyActivity.class.getName(), toProxy.intent.getComponent().getClassName());
    assertNotNull("declared", app.activity.getPackageManager().resolveActivity(toProxy.intent, 0));
    Activity proxy = Robolectric.buildActivity(SumUpPaymentProxyActivity.class, toProxy.intent).setup().get();
    ShadowActivity.IntentForResult toScreen = shadowOf(proxy).getNextStartedActivityForResult();
    // The proxy may finish without opening an SDK screen, as it does for an unknown currency, so
    // the screen step runs only when one was started.
    if (toScreen != null) {
      assertNotNull("declared", app.activity.getPackageManager().resolveActivity(toScreen.intent, 0));
      Activity screen = Robolectric.buildActivity(ReaderScreenActivity.class, toScreen.intent).setup().get();
      shadowOf(proxy).receiveResult(toScreen.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
    // The proxy must have finished by itself, either during setup or on the screen's result,
    // before its result goes to MainActivity.
    assertTrue(proxy.isFinishing());
    shadowOf(app.activity).receiveResult(toProxy.intent, shadowOf(proxy).getResultCode(), shadowOf(proxy).getResultIntent());
    WebApp.idle();
    WebApp.Reply reply = app.replies(callbackId).get(0);
    // Only the first reply is read, and a rejection fails here with the reply's text as message,
    // so callers get plain data.
    assertTrue(reply.toString(), reply.success);
    return reply.data;
  }

  private void logInCardReader() {
    // Card-reader login goes through the proxy as well, and its data must report isLoggedIn true.
    assertTrue(throughProxy(app.send(PLUGIN, "loginWithToken", json("affiliateKey", "aff-1", "accessToken", "token-1")))
      .getBool("isLoggedIn"));
  }

  @Test
  public void cardReaderLogsInChecksOutThroughTheProxyAndLogsOut() {
    JSObject capabilities = app.call(PLUGIN, "getCapabilities", null).data;
    assertEquals(false, capabilities.getBool("isLoggedIn"));
    // permissions.granted is true because start granted Bluetooth and location.
    assertEquals(true, capabilities.getJSObject("permissions").getBool("granted"));
    logInCardReader();

    // Amount 12.3 and lower-case eur: the result echoes the amount as "12.3" and the currency
    // upper-cased as "EUR".
    JSObject order = json("amount", 12.3, "currency", "eur", "title", "Table 4", "foreignTransactionId", "order-1");
    // With no outcome set, the checkout is declined: status fail, code name
    // ERROR_TRANSACTION_FAILED and no transactionCode.
    JSObject declined = throughProxy(app.send(PLUGIN, "checkout", order));
    assertEquals("fail", declined.getString("status"));
    assertEquals("ERROR_TRANSACTION_FAILED", declined.getString("sdkResultCodeName"));
    assertEquals("order-1", declined.getString("foreignTransactionId"));
    assertEquals("12.3", declined.getString("amount"));
    assertEquals("EUR", declined.getString("currency"));
    assertFalse(declined.has("transactionCode"));

    // setNextOutcome sets the result of the checkout that follows; the approved one carries a
    // transactionCode starting with TX.
    PaymentStandIn.setNextOutcome(PaymentStandIn.Outcome.APPROVED);
    JSObject approved = throughProxy(app.send(PLUGIN, "checkout", order.put("foreignTransactionId", "order-2")));
    assertEquals("success", approved.getString("status"));
    assertEquals("order-2", approved.getString("foreignTransactionId"));
    assertTrue(approved.getString("transactionCode").startsWith("TX"));

    PaymentStandIn.setNextOutcome(PaymentStandIn.Outcome.CANCELLED);
    assertEquals("cancelled", throughProxy(app.send(PLUGIN, "checkout", order)).getString("status"));

    // A connected reader with serial SN-42 and battery 80 comes back from openReaderSettings as
    // savedReader.
    PaymentStandIn.setCardReader("SN-42", "AIR", 80);
    JSObject reader = throughProxy(app.send(PLUGIN, "openReaderSettings", null)).getJSObject("savedReader");
    assertEquals(true, reader.getBool("connected"));
    assertEquals("SN-42", reader.getString("serialNumber"));
    assertEquals(Integer.valueOf(80), reader.getInteger("batteryLevel"));
    // With that reader saved, prepareForCheckout returns success true.
    assertEquals(true, app.call(PLUGIN, "prepareForCheckout", null).data.getBool("success"));

    assertTrue(app.call(PLUGIN, "logout", null).success);
    assertEquals(false, app.call(PLUGIN, "getCapabilities", null).data.getBool("isLoggedIn"));
  }

  @Test
  public void cardReaderCheckoutRefusesWhatTheReaderCannotTake() {
    // Checkout and reader settings are refused with SUMUP_NOT_LOGGED_IN before any login.
    assertEquals("SUMUP_NOT_LOGGED_IN", app.call(PLUGIN, "checkout", json("amount", 5, "currency", "EUR")).code);
    assertEquals("SUMUP_NOT_LOGGED_IN", app.call(PLUGIN, "openReaderSettings", null).code);
    logInCardReader();

    // Without an amount the call is rejected at once as SUMUP_MISSING_AMOUNT, before the proxy is
    // started.
    assertEquals("SUMUP_MISSING_AMOUNT",
      app.call(PLUGIN, "checkout", json("currency", "EUR", "foreignTransactionId", "order-3")).code);
    // A currency the SDK does not know fails in the proxy, before any SDK screen opens.
    JSObject unknown = throughProxy(app.send(PLUGIN, "checkout", json("amount", 5, "currency", "XYZ", "foreignTransactionId", "order-3")));
    // The failure names the SDK code ERROR_INVALID_PARAM and the class of the exception behind it.
    assertEquals("ERROR_INVALID_PARAM", unknown.getString("sdkResultCodeName"));
    assertEquals(IllegalArgumentException.class.getName(), unknown.getString("sdkErrorClass"));
    // A second login while logged in counts as done.
    logInCardReader();
  }

  @Test
  public void aRefusedReaderPermissionRejectsTheCheckout() {
    logInCardReader();
    // Revoked only after login, so the check happens at checkout and the plugin asks for location
    // again.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    String checkout = app.send(PLUGIN, "checkout", json("amount", 5, "currency", "EUR", "foreignTransactionId", "order-4"));
    // The user refuses location in Android's dialog.
    ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    // Refusing in the dialog rejects the pending checkout with SUMUP_PERMISSION_DENIED once the
    // looper runs.
    app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    WebApp.idle();
    assertEquals("SUMUP_PERMISSION_DENIED", app.replies(checkout).get(0).code);
  }

  @Test
  public void offlineSessionCallsRunOneAtATime() throws Exception {
    // Offline session calls also need the card-reader login.
    assertEquals("SUMUP_NOT_LOGGED_IN", app.call(PLUGIN, "startOfflineSession", null).code);
    logInCardReader();

    // The SDK answers later: a second offline call before that answer is refused.
    String start = app.post(PLUGIN, "startOfflineSession", null);
    // post queues both calls without running them; a task queued after them on the plugin thread
    // finishes only after both have run.
    String read = app.post(PLUGIN, "getOfflineSession", null);
    CountDownLatch pluginThreadDone = new CountDownLatch(1);
    app.bridge.execute(pluginThreadDone::countDown);
    assertTrue(pluginThreadDone.await(5, TimeUnit.SECONDS));
    // The second call is refused while the first still waits for the SDK answer, which arrives
    // when the main looper idles.
    assertEquals("SUMUP_OFFLINE_OPERATION_BUSY", app.replies(read).get(0).code);
    assertTrue(app.replies(start).isEmpty());
    WebApp.idle();
    assertEquals("success", app.replies(start).get(0).data.getString("status"));

    JSObject session = app.call(PLUGIN, "getOfflineSession", null).data;
    assertEquals(true, session.getBool("active"));
    // The new session is active with a totalApprovedAmount of "0".
    assertEquals("0", session.getString("totalApprovedAmount"));
    // Starting again while active succeeds with status session_in_progress instead of failing.
    JSObject again = app.call(PLUGIN, "startOfflineSession", null).data;
    assertEquals(true, again.getBool("success"));
    assertEquals("session_in_progress", again.getString("status"));
    assertEquals("success", app.call(PLUGIN, "stopOfflineSession", null).data.getString("status"));
    // Stop succeeds once; a second stop reports no_active_session.
    assertEquals("no_active_session", app.call(PLUGIN, "stopOfflineSession", null).data.getString("status"));
    // Uploading with nothing stored still succeeds, with status no_offline_transactions.
    JSObject upload = app.call(PLUGIN, "uploadOfflineTransactions", null).data;
    assertEquals(true, upload.getBool("success"));
    assertEquals("no_offline_transactions", upload.getString("status"));
    assertEquals(true, app.call(PLUGIN, "updateOfflineSecurityPatch", null).data.getBool("success"));
  }

  /** Gives the device an NFC adapter, before anything asks for it (the first answer is kept). */
  private ShadowNfcAdapter nfc(boolean enabled) {
    ShadowNfcAdapter.setNfcHardwareExists(true);
    shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(app.activity));
    // enabled false keeps the hardware present but switched off, for the NFC-off path.
    adapter.setEnabled(enabled);
    return adapter;
  }

  private WebApp.Reply logInTapToPay() {
    // paymentMethod tapToPay selects the Tap to Pay login; the merchantCode comes back in its
    // data.
    return app.call(PLUGIN, "loginWithToken", json("paymentMethod", "tapToPay", "accessToken", "token-2",
      "merchantCode", "M-1", "affiliateKey", "aff-1", "currency", "EUR"));
  }

  private static JSObject tapToPay(String foreignTransactionId, Object amount) {
    // amount is an Object so tests can pass doubles like 1.005 as well as integers like 10.
    return json("paymentMethod", "tapToPay", "amount", amount, "currency", "EUR", "foreignTransactionId", foreignTransactionId);
  }

  /** Plays Android starting the payment service the plugin asked for. */
  private SumUpPaymentService startPaymentService() {
    // The plugin starts the service rather than paying from the activity; the test takes that
    // intent and checks its target.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(SumUpPaymentService.class.getName(), started.getComponent().getClassName());
    ServiceInfo declared = app.activity.getPackageManager().resolveService(started, 0).serviceInfo;
    // The manifest entry must carry the connected-device foreground service type.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, declared.getForegroundServiceType());
    // startCommand(0, 1) delivers the intent with flags 0 and start id 1, which begins the
    // checkout.
    return Robolectric.buildService(SumUpPaymentService.class, started).create().startCommand(0, 1).get();
  }

  @Test
  public void tapToPayCheckoutRunsInThePaymentServiceAndKeepsItsResult() {
    nfc(true);
    // Availability is true before login, but activation reports true only after the Tap to Pay
    // login.
    assertEquals(true, app.call(PLUGIN, "checkTapToPayAvailability", null).data.getBool("available"));
    assertEquals(false, app.call(PLUGIN, "presentTapToPayActivation", null).data.getBool("activated"));
    assertEquals("M-1", logInTapToPay().data.getString("merchantCode"));
    assertEquals(true, app.call(PLUGIN, "presentTapToPayActivation", null).data.getBool("activated"));

    PaymentStandIn.setNextOutcome(PaymentStandIn.Outcome.APPROVED);
    String checkout = app.send(PLUGIN, "checkout", tapToPay("tap-1", 12.34));
    SumUpPaymentService service = startPaymentService();
    // While paying, the service runs in the foreground with a notification on channel
    // sumup_payment, registered under the name Card payments.
    Notification foreground = shadowOf(service).getLastForegroundNotification();
    assertEquals("sumup_payment", foreground.getChannelId());
    assertEquals("Card payment", foreground.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Taking a card payment", foreground.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Card payments",
      service.getSystemService(NotificationManager.class).getNotificationChannel("sumup_payment").getName());
    WebApp.idle();
    JSObject paid = app.replies(checkout).get(0).data;
    assertEquals("success", paid.getString("status"));
    assertEquals("tap-1", paid.getString("foreignTransactionId"));
    // Once the payment is done, the service is stopped.
    assertEquals(SumUpPaymentService.class.getName(),
      shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

    // The result is kept under its checkout id until acknowledged; after that, getTapToPayResult
    // reports available false.
    JSObject saved = app.call(PLUGIN, "getTapToPayResult", json("checkoutId", "tap-1")).data;
    assertEquals(true, saved.getBool("available"));
    assertEquals(paid.getString("transactionCode"), saved.getJSObject("result").getString("transactionCode"));
    assertTrue(app.call(PLUGIN, "acknowledgeTapToPayResult", json("checkoutId", "tap-1")).success);
    assertEquals(false, app.call(PLUGIN, "getTapToPayResult", json("checkoutId", "tap-1")).data.getBool("available"));
  }

  @Test
  public void aStuckTapToPayCheckoutHoldsOffOthersUntilRecovered() {
    nfc(true);
    logInTapToPay();
    // Android never brings the payment service up: the checkout waits for it.
    String stuck = app.send(PLUGIN, "checkout", tapToPay("tap-2", 5));
    // While tap-2 waits for a service Android never starts, getCapabilities reports it in progress
    // and any other checkout gets SUMUP_TAP_TO_PAY_BUSY.
    JSObject busy = app.call(PLUGIN, "getCapabilities", null).data.getJSObject("tapToPay");
    assertEquals(true, busy.getBool("operationInProgress"));
    assertEquals("tap-2", busy.getString("activeCheckoutId"));
    assertEquals("SUMUP_TAP_TO_PAY_BUSY", app.call(PLUGIN, "checkout", tapToPay("tap-3", 5)).code);

    // Recovery must name the stuck checkout; any other id is refused as SUMUP_RECOVERY_CHANGED and
    // leaves tap-2 waiting.
    assertEquals("SUMUP_RECOVERY_CHANGED", app.call(PLUGIN, "recoverTapToPayOperation", json("checkoutId", "tap-3")).code);
    // Recovering tap-2 resolves its pending call with status fail and clears the in-progress flag.
    assertTrue(app.call(PLUGIN, "recoverTapToPayOperation", json("checkoutId", "tap-2")).success);
    assertEquals("fail", app.replies(stuck).get(0).data.getString("status"));
    assertEquals(false, app.call(PLUGIN, "getCapabilities", null).data.getJSObject("tapToPay").getBool("operationInProgress"));
    // Recovery ended the Tap to Pay session: it has to be activated again.
    assertEquals(false, app.call(PLUGIN, "presentTapToPayActivation", null).data.getBool("activated"));
  }

  @Test
  public void tapToPayTakesExactCentsAndATipUpToTheAmount() {
    nfc(true);
    logInTapToPay();
    // 1.005 is 100.5 cents, not a whole number, so the exact conversion throws
    // ArithmeticException, and the code ends with that class's simple name.
    assertEquals("SUMUP_TAP_TO_PAY_ArithmeticException", app.call(PLUGIN, "checkout", tapToPay("tap-4", 1.005)).code);
    // A tip of 10.01 on 10 exceeds the amount and is refused as IllegalArgumentException.
    assertEquals("SUMUP_TAP_TO_PAY_IllegalArgumentException",
      app.call(PLUGIN, "checkout", tapToPay("tap-4", 10).put("tipAmount", 10.01)).code);
    // Neither refusal started the payment service.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

    // A tip equal to the amount is taken to the SDK, which declines unless told otherwise; the decline is kept.
    String checkout = app.send(PLUGIN, "checkout", tapToPay("tap-4", 10).put("tipAmount", 10));
    startPaymentService();
    WebApp.idle();
    // The tip equal to the amount reaches the payment and is declined, and the decline is kept
    // under tap-4 with status fail.
    assertEquals("fail", app.replies(checkout).get(0).data.getString("status"));
    JSObject saved = app.call(PLUGIN, "getTapToPayResult", json("checkoutId", "tap-4")).data.getJSObject("result");
    assertEquals("fail", saved.getString("status"));
    // Without a checkoutId the lookup fails with SUMUP_RESULT_READ_FAILED.
    assertEquals("SUMUP_RESULT_READ_FAILED", app.call(PLUGIN, "getTapToPayResult", null).code);
    // Acknowledging removes the kept tap-4 result.
    assertTrue(app.call(PLUGIN, "acknowledgeTapToPayResult", json("checkoutId", "tap-4")).success);
  }

  @Test
  public void tapToPayNeedsASupportedDeviceWithNfcOn() {
    ShadowNfcAdapter adapter = nfc(false);
    // NFC switched off leaves availability true, but the Tap to Pay login fails with
    // SUMUP_NFC_DISABLED.
    assertEquals(true, app.call(PLUGIN, "checkTapToPayAvailability", null).data.getBool("available"));
    assertEquals("SUMUP_NFC_DISABLED", logInTapToPay().code);

    adapter.setEnabled(true);
    // The padded, upper-case manufacturer is still recognised as Sunmi, so the match trims the
    // name.
    ShadowBuild.setManufacturer(" SUNMI ");
    // A Sunmi device is reported unsupported by availability, by capabilities and by the login
    // alike.
    assertEquals(false, app.call(PLUGIN, "checkTapToPayAvailability", null).data.getBool("available"));
    assertEquals(false, app.call(PLUGIN, "getCapabilities", null).data.getJSObject("tapToPay").getBool("supported"));
    assertEquals("SUMUP_TAP_TO_PAY_UNSUPPORTED_DEVICE", logInTapToPay().code);
  }
}
