// Stand-in for the card reader SDK's own login, card reader and checkout screens (payment SDK,
// not served). SumUpAPI starts it for a result; it answers at once from the request: extras
// smp-result-code, smp-message, smp-tx-code, foreign-tx-id, card-reader-model and tx-info, as the
// proxy activity hands them back. A checkout declines unless a test set the next outcome through
// PaymentStandIn.
package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvevo.standin.PaymentStandIn;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

public final class ReaderScreenActivity extends Activity {
    static final String SCREEN_LOGIN = "login";
    static final String SCREEN_CARD_READER = "card-reader";
    static final String SCREEN_CHECKOUT = "checkout";

    static Intent intent(Context context, String screen) {
        return new Intent(context, ReaderScreenActivity.class).putExtra("screen", screen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String screen = getIntent().getStringExtra("screen");
        if (SCREEN_LOGIN.equals(screen)) {
            setResult(RESULT_OK, login());
        } else if (SCREEN_CHECKOUT.equals(screen)) {
            checkout();
        } else {
            // The card reader page is closed without a change.
            setResult(RESULT_OK);
        }
        finish();
    }

    private Intent login() {
        String affiliateKey = getIntent().getStringExtra("affiliateKey");
        String accessToken = getIntent().getStringExtra("accessToken");
        synchronized (SumUpAPI.class) {
            if (TextUtils.isEmpty(affiliateKey)) {
                return result(10, "The affiliate key is invalid.");
            }
            // Any non-empty token logs in here, while the SDK checks the token with its server.
            if (TextUtils.isEmpty(accessToken)) {
                return result(5, "The access token is invalid.");
            }
            if (SumUpAPI.accessToken != null) {
                return result(11, "A merchant is already logged in.");
            }
            SumUpAPI.accessToken = accessToken;
            return result(1, "Logged in.");
        }
    }

    private void checkout() {
        String total = getIntent().getStringExtra("total");
        String tip = getIntent().getStringExtra("tip");
        String currency = getIntent().getStringExtra("currency");
        String foreignTransactionId = getIntent().getStringExtra("foreignTransactionId");
        synchronized (SumUpAPI.class) {
            if (SumUpAPI.accessToken == null) {
                setResult(RESULT_OK, result(8, "The merchant is not logged in."));
                return;
            }
            // Never answers with the duplicate foreign id or too-many-decimals result codes, which
            // the SDK uses for those cases.
            if (total == null || currency == null || new BigDecimal(total).signum() <= 0) {
                setResult(RESULT_OK, result(4, "The checkout parameters are invalid."));
                return;
            }
            PaymentStandIn.Outcome outcome = PaymentStandIn.takeNextOutcome();
            if (outcome == PaymentStandIn.Outcome.CANCELLED) {
                setResult(RESULT_CANCELED);
                return;
            }
            boolean approved = outcome == PaymentStandIn.Outcome.APPROVED;
            BigDecimal amount = new BigDecimal(total);
            BigDecimal tipAmount = tip == null ? null : new BigDecimal(tip);
            if (SumUpAPI.offlineSessionStartedAt != null) {
                if (approved) {
                    SumUpAPI.offlineApprovedCount++;
                    SumUpAPI.offlineApprovedAmount = SumUpAPI.offlineApprovedAmount
                            .add(amount).add(tipAmount == null ? BigDecimal.ZERO : tipAmount);
                } else if (outcome == PaymentStandIn.Outcome.DECLINED) {
                    SumUpAPI.offlineFailedCount++;
                }
            }
            String transactionCode = approved ? "TX" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase(Locale.ROOT) : null;
            Intent data;
            if (approved) {
                data = result(1, "Transaction successful.");
            } else if (outcome == PaymentStandIn.Outcome.UNKNOWN) {
                data = result(15, "The transaction status is unknown.");
            } else {
                data = result(2, "Transaction declined.");
            }
            data.putExtra("smp-tx-code", transactionCode)
                    .putExtra("foreign-tx-id", foreignTransactionId)
                    .putExtra("tx-info", new TransactionInfo(transactionCode, foreignTransactionId, amount, tipAmount, currency));
            if (PaymentStandIn.readerSerialNumber() != null) {
                data.putExtra("card-reader-model", PaymentStandIn.readerType());
            }
            setResult(RESULT_OK, data);
        }
    }

    private static Intent result(int resultCode, String message) {
        return new Intent().putExtra("smp-result-code", resultCode).putExtra("smp-message", message);
    }
}
