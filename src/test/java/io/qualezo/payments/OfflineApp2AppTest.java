package io.qualezo.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.qualezo.sunmi.viva.VivaOfflineTest;
import io.qualezo.testing.TestAndroidKeyStore;
import java.time.Instant;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineApp2AppTest {
  private static final String ORIGIN = "https://dashboard.posapp.example";
  private static final OfflineApp2App.Scope SCOPE = new OfflineApp2App.Scope(ORIGIN, "r-1", "u-1", VivaOfflineTest.DEVICE);
  private final long now = System.currentTimeMillis();

  private static JSONObject grant(Object... changes) throws Exception {
    JSONObject grant = VivaOfflineTest.grant(VivaOfflineTest.DEVICE);
    for (int i = 0; i < changes.length; i += 2) {
      grant.put((String) changes[i], changes[i + 1]);
    }
    return grant;
  }

  private String refusal(JSONObject grant, OfflineApp2App.Scope scope, long at) {
    try {
      return OfflineApp2App.INSTANCE.validate(grant, scope, at).getString("merchantId");
    } catch (Exception refusal) {
      return ((OfflineApp2AppRefusal) refusal).getReason().getCode();
    }
  }

  @Test
  public void aGrantHoldsOnlyForItsAccountDeviceAndTime() throws Exception {
    assertEquals("M-1", refusal(grant(), SCOPE, now));
    assertEquals("VIVA_OFFLINE_INVALID_GRANT", refusal(grant("currencyCode", 840), SCOPE, now));
    assertEquals("VIVA_OFFLINE_INVALID_GRANT", refusal(grant("expiresAt", Instant.ofEpochMilli(now - 60_000).toString()), SCOPE, now));
    assertEquals("VIVA_OFFLINE_WRONG_SCOPE", refusal(grant("userId", "u-2"), SCOPE, now));
    assertEquals("VIVA_OFFLINE_WRONG_INSTALLATION", refusal(grant("installationId", "0000000000000000"), SCOPE, now));
    assertEquals("VIVA_OFFLINE_NOT_YET_VALID", refusal(grant(), SCOPE, now - 120_000));
    assertEquals("VIVA_OFFLINE_EXPIRED", refusal(grant(), SCOPE, now + 172_800_000));

    // The store keeps a grant that is not valid yet, refuses an expired one, and serves its own origin only.
    TestAndroidKeyStore.install();
    OfflineApp2AppCapabilityStore store = new OfflineApp2AppCapabilityStore(RuntimeEnvironment.getApplication());
    assertEquals("not_yet_valid", store.provision(SCOPE, grant(), now - 120_000).getString("reason"));
    assertThrows(OfflineApp2AppRefusal.class, () -> store.provision(SCOPE, grant(), now + 172_800_000));
    assertEquals(true, store.status(SCOPE, now).getBoolean("available"));
    assertEquals("wrong_scope", store.status(new OfflineApp2App.Scope("https://other.example", "r-1", "u-1",
        VivaOfflineTest.DEVICE), now).getString("reason"));
  }

  @Test
  public void theServiceFeeFollowsTheFeeModeAndNeverExceedsTheAmount() throws Exception {
    String[][] fees = {{"none", "0"}, {"fixed", "20"}, {"percent", "19"}, {"fixed_plus_percent", "39"}};
    for (String[] fee : fees) {
      assertEquals(fee[0], fee[1], OfflineApp2App.INSTANCE.saleParameters(grant("feeMode", fee[0]), SCOPE, "chk-1", 1250, now)
          .get("ISV_amount"));
    }
    assertEquals("15", OfflineApp2App.INSTANCE.saleParameters(grant("feeFixedCents", 900), SCOPE, "chk-1", 15, now)
        .get("ISV_amount"));
    assertThrows(IllegalArgumentException.class,
        () -> OfflineApp2App.INSTANCE.saleParameters(grant(), SCOPE, "chk-1", 0, now));
  }

  @Test
  public void onlyAnswersOfTheHandedOffSaleMoveItsAttempt() throws Exception {
    JSONObject journal = new JSONObject();
    JSONObject record = OfflineApp2AppJournal.INSTANCE.create(journal, SCOPE, grant(), "cart-1", 1250,
        new JSONObject("{\"items\":[{\"name\":\"Soup\"}]}"), now);
    String answer = "fiestdashboard://offline-viva-result/" + record.getString("nonce") + "?";
    assertEquals(null, OfflineApp2AppJournal.INSTANCE.receive(journal, answer + "action=sale&status=success&amount=1250",
        "fiestdashboard", now)); // not handed to Viva yet
    OfflineApp2AppJournal.INSTANCE.startSale(record, now);
    String[][] answers = {
      {"action=sale&status=success&amount=1250&amount=1250", "ignored"},
      {"action=sale&status=success&amount=1250&clientTransactionId=chk-other", "ignored"},
      {"action=refund&status=success&amount=1250", "ignored"},
      {"action=sale&status=success&amount=999", "unknown pending"},
      {"action=sale&status=fail&message=Card+declined", "declined pending"},
      {"action=sale&status=success&amount=1250&transactionId=T-1", "locally_approved pending"},
      {"action=sale&status=cancelled", "locally_approved pending"},
      {"action=sale&status=success&amount=1250&transactionId=T-2", "locally_approved requires_review"},
    };
    for (String[] step : answers) {
      JSONObject moved = OfflineApp2AppJournal.INSTANCE.receive(journal, answer + step[0], "fiestdashboard", now);
      JSONObject attempt = moved == null ? null : moved.getJSONObject("attempt");
      assertEquals(step[0], step[1],
          attempt == null ? "ignored" : attempt.getString("state") + " " + attempt.getString("providerSettlementState"));
    }
    assertEquals(null, OfflineApp2AppJournal.INSTANCE.receive(journal,
        "fiestdashboard://offline-viva-result/other-nonce?action=sale&status=success&amount=1250", "fiestdashboard", now));
    assertThrows(IllegalStateException.class, () -> OfflineApp2AppJournal.INSTANCE.startSale(record, now));
  }
}
