/*
 * Hosts one SDK screen per launch and hands its result back to whoever started this activity for a
 * result. A caller builds the intent with loginIntent, readerSettingsIntent or checkoutIntent,
 * whose operation extra picks the screen. onCreate makes sure the SDK is initialized and then
 * starts that screen once with REQUEST_SUMUP; onActivityResult copies the screen's result code and
 * data into this activity's result and finishes. A failure while launching is reported as a
 * RESULT_OK result carrying smp-message, smp-result-code 4 and qualezoErrorClass, so the caller
 * gets an answer rather than a crash.
 */
package io.qualezo.sunmi.sumup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpLogin;
import com.fenvevo.merchant.reader.api.SumUpPayment;

import java.math.BigDecimal;
import java.util.Locale;

public class SumUpPaymentProxyActivity extends Activity {
    /**
     * Request code of every SDK launch; onActivityResult ignores any other code.
     */
    private static final int REQUEST_SUMUP = 7030;
    private static final String EXTRA_OPERATION = "operation";
    private static final String OPERATION_LOGIN = "login";
    private static final String OPERATION_READER_SETTINGS = "reader-settings";
    private static final String OPERATION_CHECKOUT = "checkout";
    private static final String TAG = "QualezoSumUpPayment";
    /**
     * Passed to configureRetryPolicy in buildPayment: poll every 2000 ms and wait at most 60000
     * ms.
     */
    private static final long CHECKOUT_RETRY_POLLING_INTERVAL_MS = 2000;
    private static final long CHECKOUT_RETRY_MAX_WAITING_TIME_MS = 60000;

    /**
     * True once the SDK screen has been started; kept in the saved state so a recreated activity
     * does not start a second screen on top of the first.
     */
    private boolean launched;

    public static Intent loginIntent(Context context, String affiliateKey, String accessToken) {
        Intent intent = new Intent(context, SumUpPaymentProxyActivity.class);
        intent.putExtra(EXTRA_OPERATION, OPERATION_LOGIN);
        intent.putExtra("affiliateKey", affiliateKey);
        intent.putExtra("accessToken", accessToken);
        return intent;
    }

    public static Intent readerSettingsIntent(Context context) {
        Intent intent = new Intent(context, SumUpPaymentProxyActivity.class);
        intent.putExtra(EXTRA_OPERATION, OPERATION_READER_SETTINGS);
        return intent;
    }

    public static Intent checkoutIntent(Context context, double amount, String currency, String foreignTransactionId, String title, String receiptEmail, String receiptPhone, Double tipAmount, boolean tipOnCardReader, boolean skipSuccessScreen, boolean skipFailedScreen) {
        Intent intent = new Intent(context, SumUpPaymentProxyActivity.class);
        intent.putExtra(EXTRA_OPERATION, OPERATION_CHECKOUT);
        intent.putExtra("amount", amount);
        intent.putExtra("currency", currency);
        intent.putExtra("foreignTransactionId", foreignTransactionId);
        intent.putExtra("title", title);
        intent.putExtra("receiptEmail", receiptEmail);
        intent.putExtra("receiptPhone", receiptPhone);
        // Left out when null, so buildPayment can use hasExtra to tell whether a tip was given at
        // all.
        if (tipAmount != null) {
            intent.putExtra("tipAmount", tipAmount);
        }
        intent.putExtra("tipOnCardReader", tipOnCardReader);
        intent.putExtra("skipSuccessScreen", skipSuccessScreen);
        intent.putExtra("skipFailedScreen", skipFailedScreen);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SumUpSdkInitializer.ensureInitialized(getApplicationContext());
        // Restored from saved state; with no saved state this is the first creation, so the
        // operation launches.
        launched = savedInstanceState != null && savedInstanceState.getBoolean("launched", false);
        if (!launched) {
            launched = true;
            launchSumUpOperation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("launched", launched);
        super.onSaveInstanceState(outState);
    }

    private void launchSumUpOperation() {
        String operation = getIntent().getStringExtra(EXTRA_OPERATION);
        try {
            if (OPERATION_LOGIN.equals(operation)) {
                SumUpAPI.openLoginActivity(this, SumUpLogin.builder(getIntent().getStringExtra("affiliateKey")).accessToken(getIntent().getStringExtra("accessToken")).build(), REQUEST_SUMUP);
            } else if (OPERATION_READER_SETTINGS.equals(operation)) {
                SumUpAPI.openCardReaderPage(this, REQUEST_SUMUP);
            } else if (OPERATION_CHECKOUT.equals(operation)) {
                SumUpAPI.checkout(this, buildPayment(), REQUEST_SUMUP);
            } else {
                // A missing or unknown operation ends with RESULT_CANCELED and no data.
                setResult(RESULT_CANCELED);
                finish();
            }
        } catch (Throwable error) {
            Log.e(TAG, "Failed to launch SumUp SDK operation " + operation, error);
            Intent result = new Intent();
            result.putExtra("smp-message", error.getMessage());
            result.putExtra("smp-result-code", 4);
            result.putExtra("qualezoErrorClass", error.getClass().getName());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Reads the checkout extras back into a SumUpPayment. The amount goes through
     * BigDecimal.valueOf, which uses the double's shortest decimal form: 0.1 becomes 0.1, not the
     * long binary expansion that new BigDecimal(0.1) would give. A missing amount becomes 0.
     */
    private SumUpPayment buildPayment() {
        @SuppressWarnings("deprecation")
        SumUpPayment.Currency currency = SumUpPayment.Currency.valueOf(
                getIntent().getStringExtra("currency").toUpperCase(Locale.ROOT));
        SumUpPayment.Builder builder = SumUpPayment.builder()
                .total(BigDecimal.valueOf(getIntent().getDoubleExtra("amount", 0)))
                .currency(currency)
                .foreignTransactionId(getIntent().getStringExtra("foreignTransactionId"))
                .configureRetryPolicy(
                        CHECKOUT_RETRY_POLLING_INTERVAL_MS,
                        CHECKOUT_RETRY_MAX_WAITING_TIME_MS,
                        true);
        // An empty or missing title, receipt email or receipt phone is left off the payment.
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            builder.title(title);
        }
        String receiptEmail = getIntent().getStringExtra("receiptEmail");
        if (!TextUtils.isEmpty(receiptEmail)) {
            builder.receiptEmail(receiptEmail);
        }
        String receiptPhone = getIntent().getStringExtra("receiptPhone");
        if (!TextUtils.isEmpty(receiptPhone)) {
            builder.receiptSMS(receiptPhone);
        }
        if (getIntent().hasExtra("tipAmount")) {
            double tipAmount = getIntent().getDoubleExtra("tipAmount", 0.0);
            // Only a positive tip is set; zero or negative tips are dropped.
            if (tipAmount > 0) {
                builder.tip(BigDecimal.valueOf(tipAmount));
            }
        }
        if (getIntent().getBooleanExtra("tipOnCardReader", false)) {
            builder.tipOnCardReader();
        }
        // Missing skip flags default to true, so the SDK's success and failure screens are skipped
        // unless the intent says otherwise.
        if (getIntent().getBooleanExtra("skipSuccessScreen", true)) {
            builder.skipSuccessScreen();
        }
        if (getIntent().getBooleanExtra("skipFailedScreen", true)) {
            builder.skipFailedScreen();
        }
        return builder.build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SUMUP) {
            return;
        }
        setResult(resultCode, data);
        finish();
    }
}
