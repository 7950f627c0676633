package io.qualezo.sunmi.viva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import com.getcapacitor.JSObject;
import io.qualezo.dashboard.MainActivity;
import io.qualezo.testing.WebApp;
import java.util.StringJoiner;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VivaPaymentTest {
  /**
   * The only payment app installViva registers, so the production environment finds no app.
   */
  static final String DEMO = "com.vivawallet.spoc.payapp.demo";

  /** Installs a Viva Terminal app that takes vivapayclient:// requests. */
  static void installViva() {
    ComponentName pay = new ComponentName(DEMO, DEMO + ".PayActivity");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("vivapayclient");
    // The activity is added first, because the intent filter is attached to that registered
    // activity.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(pay);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(pay, filter);
  }

  /**
   * Arguments alternate between name and value. An odd count throws
   * ArrayIndexOutOfBoundsException, and no arguments give an empty object.
   */
  static JSObject data(Object... pairs) throws Exception {
    JSObject data = new JSObject();
    for (int i = 0; i < pairs.length; i += 2) {
      data.putOpt((String) pairs[i], pairs[i + 1]);
    }
    return data;
  }

  /** The request the app handed to the Viva app (waits for it, as the offline calls start it later). */
  static Uri started(WebApp app) {
    // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper between tries so that
    // deferred offline starts can run.
    for (int i = 0; i < 500; i++) {
      Intent intent = shadowOf(app.activity).getNextStartedActivity();
      if (intent != null) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The request must be addressed explicitly to the demo package.
        assertEquals(DEMO, intent.getPackage());
        return intent.getData();
      }
      WebApp.idle();
      WebApp.sleep(10);
    }
    throw new AssertionError("Viva was not started");
  }

  /** The request's parameters but appId and callback, as name=value in order. */
  static String parameters(Uri request) {
    StringJoiner joined = new StringJoiner(" ");
    // Keeps the order in which the names appear in the URI, so the assertions also check the
    // parameter order.
    for (String name : request.getQueryParameterNames()) {
      if (!name.equals("appId") && !name.equals("callback")) {
        joined.add(name + "=" + request.getQueryParameter(name));
      }
    }
    return joined.toString();
  }

  /** Plays the Viva app's answer: its callback URI, which Android routes to the singleTask MainActivity. */
  static void answer(WebApp app, Uri request, String query) {
    // The request must name this app's package as appId, or the answer would go elsewhere.
    assertEquals(RuntimeEnvironment.getApplication().getPackageName(), request.getQueryParameter("appId"));
    // The answer is the request's callback URI plus the given query, marked BROWSABLE like an
    // incoming link.
    Intent reply = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getQueryParameter("callback") + "?" + query))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo target = app.activity.getPackageManager().resolveActivity(reply, PackageManager.MATCH_DEFAULT_ONLY);
    assertNotNull("no activity takes " + reply.getData(), target);
    assertEquals(MainActivity.class.getName(), target.activityInfo.name);
    // The manifest must route the answer to MainActivity with singleTask launch mode. That is what
    // makes delivering it through newIntent to the running activity faithful.
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.activityInfo.launchMode);
    app.controller.newIntent(reply);
    // Lets the plugin handle the new intent before the test reads any reply.
    WebApp.idle();
  }

  @Test
  public void saleStartsVivaAndResolvesWithItsAnswer() throws Exception {
    installViva();
    WebApp app = WebApp.start();
    String sale = app.send("VivaPayment", "sale", data("merchantID", "M-1", "amount", 1250,
        "clientTransactionId", "chk-1", "isvAmount", 30, "isvClientId", "isv-1", "recoveryContext",
        data("confirmPath", "/api/payments/app2app/terminal/confirm", "cartInstanceId", "cart-1")));
    Uri request = started(app);
    // The request URI without its query.
    assertEquals("vivapayclient://pay/v1", request.buildUpon().clearQuery().toString());
    assertEquals("fiestdashboard://result", request.getQueryParameter("callback"));
    assertEquals("merchantKey=M-1 action=sale amount=1250 tipAmount=0 clientTransactionId=chk-1 show_receipt=false"
        + " show_rating=false show_transaction_result=false ISV_amount=30 ISV_clientId=isv-1", parameters(request));
    // An abort is refused while the sale is still open with the payment app.
    assertEquals("VIVA_OPERATION_IN_PROGRESS", app.call("VivaPayment", "abort", data("merchantID", "M-1")).code);

    answer(app, request, "action=sale&status=success&clientTransactionId=chk-1&amount=1250&transactionId=T-1&tid=TID-9");
    JSObject paid = app.reply(sale, 5_000).data;
    assertEquals("success", paid.getString("status"));
    assertEquals("T-1", paid.getString("transactionId"));
    assertEquals("TID-9", paid.getString("sourceTerminalId"));

    // The answer stays stored until the web app confirms it; no other sale starts before.
    JSObject recovery = app.call("VivaPayment", "getRecoveryState", null).data;
    // The sale is finished, but its answer and pending checkout are kept until acknowledged.
    assertFalse(recovery.getBoolean("operationInProgress"));
    assertEquals("T-1", recovery.getJSONArray("callbacks").getJSONObject(0).getString("transactionId"));
    assertEquals("cart-1", recovery.getJSONArray("pendingCheckouts").getJSONObject(0).getString("cartInstanceId"));
    assertEquals("VIVA_RECOVERY_REQUIRED", app.call("VivaPayment", "sale", data("merchantID", "M-1", "amount", 5)).code);
    JSONObject last = app.call("VivaPayment", "getLastCallbackResult", null).data.getJSONObject("result");
    // Clearing needs both the transaction id and the exact raw callback URI that was stored.
    assertTrue(app.call("VivaPayment", "acknowledgeRecoveryResult", data("clientTransactionId", "chk-1",
        "expectedCallback", last.getString("rawCallbackUri"))).data.getBoolean("cleared"));
    assertFalse(app.call("VivaPayment", "getLastCallbackResult", null).data.getBoolean("available"));
    assertEquals(0, app.call("VivaPayment", "getRecoveryState", null).data.getJSONArray("pendingCheckouts").length());

    JSObject front = app.call("VivaPayment", "foreground", null).data;
    assertTrue(front.getBoolean("opened"));
    assertEquals("action=foreground", parameters(started(app)));
    // Only the demo app is installed, the default is production, and the last answer's terminal id
    // TID-9 is remembered.
    assertEquals("{\"canLaunchVivaApp\":true,\"demoInstalled\":true,\"productionInstalled\":false,"
        + "\"defaultEnvironment\":\"production\",\"callbackUri\":\"fiestdashboard:\\/\\/result\",\"sourceTerminalId\":\"TID-9\"}",
        app.call("VivaPayment", "getCapabilities", null).data.toString());
  }

  @Test
  public void everyOtherActionStartsVivaWithItsParametersAndResolvesWithTheAnswer() throws Exception {
    installViva();
    WebApp app = WebApp.start();
    // Refusals before anything starts.
    assertEquals("VIVA_MISSING_MERCHANTID", app.call("VivaPayment", "batch", null).code);
    assertEquals("VIVA_MISSING_SOURCETERMINALID", app.call("VivaPayment", "transactionDetails",
        data("merchantID", "M-1", "clientTransactionId", "chk-1")).code);
    // Production is asked for while only the demo app is installed, so the sale fails and nothing
    // is started.
    assertEquals("APP_NOT_FOUND", app.call("VivaPayment", "sale", data("merchantID", "M-1", "amount", 5, "environment", "production")).code);
    assertEquals(null, shadowOf(app.activity).getNextStartedActivity());

    // Each row holds the method, its extra arguments (merchantID is added below) and the expected
    // request parameters. The rows show how names map: transactionId becomes txId, preauth becomes
    // pre-auth, capturePreauth becomes capture, and setOnline drops merchantKey.
    Object[][] actions = {
      {"cancel", data("amount", 500, "referenceNumber", "R-7", "transactionId", "T-1"),
        "merchantKey=M-1 action=cancel amount=500 referenceNumber=R-7 txId=T-1"},
      {"preauth", data("amount", 800), "merchantKey=M-1 action=pre-auth amount=800"},
      {"capturePreauth", data("amount", 800, "referenceNumber", "R-8"),
        "merchantKey=M-1 action=capture amount=800 referenceNumber=R-8"},
      {"abort", data(), "merchantKey=M-1 action=abort"},
      {"activatePos", data("apiKey", "K", "apiSecret", "S", "sourceCode", "SC", "pinCode", "1234"),
        "merchantKey=M-1 action=activatePos apiKey=K apiSecret=S sourceCode=SC pinCode=1234"},
      {"setMode", data("mode", "unattended"), "merchantKey=M-1 action=setMode mode=unattended"},
      {"setOnline", data(), "action=setOnline"},
      {"transactionDetails", data("clientTransactionId", "chk-1", "sourceTerminalId", "TID-9"),
        "merchantKey=M-1 action=transactionDetails clientTransactionId=chk-1 sourceTerminalId=TID-9"},
      {"batch", data("batchAction", "close"), "merchantKey=M-1 action=batch batchAction=close"},
    };
    for (Object[] action : actions) {
      String call = app.send("VivaPayment", (String) action[0], ((JSObject) action[1]).put("merchantID", "M-1"));
      Uri request = started(app);
      assertEquals(action[2], parameters(request));
      answer(app, request, "action=" + request.getQueryParameter("action") + "&status=success");
      WebApp.Reply reply = app.reply(call, 5_000);
      assertEquals(action[0] + " " + reply, "success", reply.data.getString("status"));
    }
    // The answers after the lookup went under its sale's id until confirmed. A sale that Viva closed unanswered is released.
    assertTrue(app.call("VivaPayment", "acknowledgeLastCallbackResult", data("clientTransactionId", "chk-1")).data.getBoolean("cleared"));
    String open = app.send("VivaPayment", "sale", data("merchantID", "M-1", "amount", 5, "clientTransactionId", "chk-4"));
    started(app);
    // Cancelling the open operation resolves the waiting sale call with status cancelled.
    assertTrue(app.call("VivaPayment", "cancelPendingOperation", null).data.getBoolean("cancelled"));
    assertEquals("cancelled", app.reply(open, 5_000).data.getString("status"));

  }

  @Test
  public void anAnswerAfterARestartIsKeptForRecoveryWithoutItsSecrets() throws Exception {
    installViva();
    WebApp before = WebApp.start();
    before.send("VivaPayment", "sale", data("merchantID", "M-1", "amount", 900, "clientTransactionId", "chk-2"));
    Uri request = started(before);

    // The app was restarted while Viva had the sale; the answer carries no id, only the one open sale.
    WebApp app = WebApp.start();
    answer(app, request, "action=sale&status=success&amount=900&transactionId=T-2&ISV_clientSecret=s3cret&tid=TID-3");
    JSONObject kept = app.call("VivaPayment", "getRecoveryState", null).data.getJSONArray("callbacks").getJSONObject(0);
    assertEquals("chk-2", kept.getString("clientTransactionId"));
    assertEquals("TID-3", kept.getString("sourceTerminalId"));
    // The ISV client secret in the answer must be removed from the stored raw callback URI.
    assertFalse(kept.getString("rawCallbackUri"), kept.getString("rawCallbackUri").contains("s3cret"));
    assertEquals("VIVA_RECOVERY_REQUIRED", app.call("VivaPayment", "sale", data("merchantID", "M-1", "amount", 5)).code);

    // Consuming returns the stored answer and clears it, as the next check shows.
    assertEquals("T-2", app.call("VivaPayment", "consumeLastCallbackResult", null).data
        .getJSONObject("result").getString("transactionId"));
    assertFalse(app.call("VivaPayment", "getLastCallbackResult", null).data.getBoolean("available"));
  }
}
