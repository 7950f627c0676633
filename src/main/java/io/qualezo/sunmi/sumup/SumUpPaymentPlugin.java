/*
 * Bridges JavaScript calls to the SumUp card reader SDK and to the Tap to Pay helper classes
 * through one Capacitor plugin. Login, reader settings and checkout first check the login state
 * and the Bluetooth and location runtime permissions. They then launch SumUpPaymentProxyActivity
 * and resolve the call from an activity callback that reads the SDK's result extras. The five
 * offline operations use the SDK's callback APIs and share one atomic busy flag, so only one runs
 * at a time; each callback, and each synchronous failure, clears the flag before it resolves or
 * rejects. Every answer to JavaScript is a JSObject built from live SDK state, result class names
 * or numeric result codes.
 */
package io.qualezo.sunmi.sumup;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.fenvevo.contract.offline.OfflineSessionState;
import com.fenvevo.contract.offline.OfflineUploadFailureReasons;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.models.Merchant;
import com.fenvevo.merchant.reader.models.SavedCardReaderDetailsResult;
import com.fenvevo.merchant.reader.offline.callbacks.OfflineSessionCallback;
import com.fenvevo.merchant.reader.offline.callbacks.SecurityPatchUpdateCallback;
import com.fenvevo.merchant.reader.offline.callbacks.UploadOfflineTransactionsStatusListener;
import com.fenvevo.merchant.reader.offline.session.domain.contracts.StartOfflineSessionCallback;
import com.fenvevo.merchant.reader.offline.session.domain.contracts.StopOfflineSessionCallback;
import com.fenvevo.merchant.reader.offline.session.domain.model.OfflineOperationResult;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The alias names declared here are the keys that getPermissionState and requestPermissionForAlias
 * take below; "bluetooth" groups connect and scan, so the two are asked for and judged together.
 */
@CapacitorPlugin(
    name = "SumUpPayment",
    permissions = {
        @Permission(
            alias = "bluetooth",
            strings = { "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN" }
        ),
        @Permission(
            alias = "location",
            strings = { "android.permission.ACCESS_FINE_LOCATION" }
        )
    }
)
public class SumUpPaymentPlugin extends Plugin {
    // Tag for the diagnostic lines logged by the login and reader settings activity callbacks.
    private static final String TAG = "QualezoSumUpPayment";

    // Busy flag for the offline methods. beginOfflineOperation claims it, and every SDK callback
    // and catch block clears it. If an SDK callback never fires, the flag stays set on this plugin
    // instance and every later offline call is rejected as busy.
    private final AtomicBoolean offlineOperationInProgress = new AtomicBoolean(false);

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // Reads live SDK and permission state on each call; nothing is cached between calls.
        call.resolve(buildCapabilities());
    }

    @PluginMethod
    public void loginWithToken(PluginCall call) {
        // Tap to Pay has its own login flow; the card reader SDK goes through the proxy activity.
        if ("tapToPay".equals(call.getString("paymentMethod"))) {
            // The Tap to Pay helper resolves or rejects the call itself, so the card reader keys
            // below are not required on that path.
            SumUpTapToPay.login(getContext(), call);
            return;
        }

        // requiredString rejects the call itself when a value is null or empty, so the null check
        // below only has to stop the flow.
        String affiliateKey = requiredString(call, "affiliateKey", "SUMUP_MISSING_AFFILIATE_KEY");
        String accessToken = requiredString(call, "accessToken", "SUMUP_MISSING_ACCESS_TOKEN");

        if (affiliateKey == null || accessToken == null) {
            return;
        }

        // The callback name must match the @ActivityCallback method's name, because Capacitor
        // looks the callback up by that string.
        startActivityForResult(
            call,
            SumUpPaymentProxyActivity.loginIntent(getContext(), affiliateKey, accessToken),
            "handleLoginResult"
        );
    }

    @PluginMethod
    public void logout(PluginCall call) {
        // Tap to Pay logs out first, then the card reader account is cleared.
        SumUpTapToPay.logout(call, () -> {
            // The card reader logout and the resolve run only inside the continuation handed to
            // SumUpTapToPay.logout, so they happen only once that helper invokes it.
            SumUpAPI.logout();
            call.resolve();
        });
    }

    @PluginMethod
    public void recoverTapToPayOperation(PluginCall call) {
        SumUpTapToPay.recover(call);
    }

    @PluginMethod
    public void getTapToPayResult(PluginCall call) {
        try {
            // A null from the store means no result is saved for this checkoutId; it is reported
            // as available false with no result key, not as an error.
            JSObject result = SumUpTapToPayResultStore.read(getContext(), call.getString("checkoutId"));
            JSObject response = new JSObject();
            response.put("available", result != null);
            if (result != null) response.put("result", result);
            call.resolve(response);
        } catch (Exception error) {
            // Any exception while reading becomes this fixed code; the cause is not passed on to
            // JavaScript.
            call.reject("Could not read the saved payment result.", "SUMUP_RESULT_READ_FAILED");
        }
    }

    @PluginMethod
    public void acknowledgeTapToPayResult(PluginCall call) {
        try {
            SumUpTapToPayResultStore.acknowledge(getContext(), call.getString("checkoutId"));
            call.resolve();
        } catch (Exception error) {
            call.reject("Could not acknowledge the saved payment result.", "SUMUP_RESULT_ACK_FAILED");
        }
    }

    // Let Tap to Pay know when the host app goes to the background and comes back.
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // super runs first so Capacitor's own pause handling finishes before Tap to Pay is told.
        SumUpTapToPay.onHostPaused();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        SumUpTapToPay.onHostResumed();
    }

    @PluginMethod
    public void checkTapToPayAvailability(PluginCall call) {
        SumUpTapToPay.availability(getContext(), call);
    }

    @PluginMethod
    public void presentTapToPayActivation(PluginCall call) {
        // Delegates to the same availability call as checkTapToPayAvailability; this method shows
        // nothing itself.
        SumUpTapToPay.availability(getContext(), call);
    }

    @PluginMethod
    public void openReaderSettings(PluginCall call) {
        // Login is checked before permissions, so a logged-out merchant is rejected without the
        // user being prompted.
        if (!SumUpAPI.isLoggedIn()) {
            call.reject("SumUp merchant is not logged in.", "SUMUP_NOT_LOGGED_IN");
            return;
        }

        // When a permission is missing, a request is started and false returned; the call stays
        // pending and resumes in handleOpenReaderSettingsPermissions.
        if (!ensureSumUpRuntimePermissions(call, "handleOpenReaderSettingsPermissions")) {
            return;
        }

        // The callback resolves with a fresh capabilities snapshot whatever the result code, so
        // JavaScript sees the reader state after the settings screen closes.
        startActivityForResult(
            call,
            SumUpPaymentProxyActivity.readerSettingsIntent(getContext()),
            "handleReaderSettingsResult"
        );
    }

    @PluginMethod
    public void prepareForCheckout(PluginCall call) {
        if (!SumUpAPI.isLoggedIn()) {
            call.reject("SumUp merchant is not logged in.", "SUMUP_NOT_LOGGED_IN");
            return;
        }

        if (!ensureSumUpRuntimePermissions(call, "handlePrepareForCheckoutPermissions")) {
            return;
        }

        try {
            // Success is reported as soon as this call returns without throwing.
            SumUpAPI.prepareForCheckout();
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Failed to prepare SumUp reader for checkout.", "SUMUP_PREPARE_FAILED", error);
        }
    }

    @PluginMethod
    public void updateOfflineSecurityPatch(PluginCall call) {
        // Login is checked before the flag is claimed, so a logged-out rejection never sets the
        // busy flag; the other order would leave it set with no callback to clear it.
        if (!requireLoggedIn(call) || !beginOfflineOperation(call)) {
            return;
        }

        try {
            // Both outcomes resolve rather than reject. An SDK-reported failure arrives as success
            // false with status "failure", while a thrown error is rejected in the catch below, so
            // JavaScript can tell the two apart.
            SumUpAPI.updateOfflineSecurityPatch(new SecurityPatchUpdateCallback() {
                @Override
                public void onSuccess() {
                    offlineOperationInProgress.set(false);
                    call.resolve(buildOfflineOperationResult(true, "success", null));
                }

                @Override
                public void onFailure() {
                    offlineOperationInProgress.set(false);
                    call.resolve(buildOfflineOperationResult(
                        false,
                        "failure",
                        "SumUp could not refresh the offline security patch."
                    ));
                }
            });
        } catch (Throwable error) {
            // Throwable is caught so that the flag is cleared even on an Error. Without this, a
            // synchronous failure would leave every later offline call rejected as busy.
            offlineOperationInProgress.set(false);
            call.reject(
                "Failed to refresh the SumUp offline security patch.",
                "SUMUP_OFFLINE_SECURITY_PATCH_FAILED",
                asException(error)
            );
        }
    }

    @PluginMethod
    public void getOfflineSession(PluginCall call) {
        if (!requireLoggedIn(call) || !beginOfflineOperation(call)) {
            return;
        }

        try {
            SumUpAPI.fetchCurrentOfflineSession(new OfflineSessionCallback() {
                @Override
                public void onSessionInfoReceived(OfflineSessionState sessionState) {
                    offlineOperationInProgress.set(false);
                    // The flag is cleared before resolving, so a new offline call issued from the
                    // JavaScript handler is not rejected as busy.
                    call.resolve(buildOfflineSession(sessionState));
                }
            });
        } catch (Throwable error) {
            offlineOperationInProgress.set(false);
            call.reject(
                "Failed to read the SumUp offline session.",
                "SUMUP_OFFLINE_SESSION_READ_FAILED",
                asException(error)
            );
        }
    }

    @PluginMethod
    public void startOfflineSession(PluginCall call) {
        if (!requireLoggedIn(call) || !beginOfflineOperation(call)) {
            return;
        }

        try {
            SumUpAPI.startOfflineSession(new StartOfflineSessionCallback() {
                @Override
                public void onResult(OfflineOperationResult.StartOfflineSessionResult result) {
                    offlineOperationInProgress.set(false);
                    // The result's class name is turned into a status string.
                    // "session_in_progress" counts as success, so asking to start while a session
                    // already runs is not reported as a failure, and no message is added.
                    String status = mapStartOfflineSessionStatus(result);
                    boolean success = "success".equals(status) || "session_in_progress".equals(status);
                    call.resolve(buildOfflineOperationResult(
                        success,
                        status,
                        success ? null : startOfflineSessionMessage(status)
                    ));
                }
            });
        } catch (Throwable error) {
            offlineOperationInProgress.set(false);
            call.reject(
                "Failed to start the SumUp offline session.",
                "SUMUP_OFFLINE_SESSION_START_FAILED",
                asException(error)
            );
        }
    }

    @PluginMethod
    public void stopOfflineSession(PluginCall call) {
        if (!requireLoggedIn(call) || !beginOfflineOperation(call)) {
            return;
        }

        try {
            SumUpAPI.stopOfflineSession(new StopOfflineSessionCallback() {
                @Override
                public void onResult(OfflineOperationResult.StopOfflineSessionResult result) {
                    offlineOperationInProgress.set(false);
                    String status = mapStopOfflineSessionStatus(result);
                    // "no_active_session" counts as success because the end state, with no session
                    // running, is the same as after a real stop.
                    boolean success = "success".equals(status) || "no_active_session".equals(status);
                    call.resolve(buildOfflineOperationResult(
                        success,
                        status,
                        success ? null : "SumUp could not stop the offline session."
                    ));
                }
            });
        } catch (Throwable error) {
            offlineOperationInProgress.set(false);
            call.reject(
                "Failed to stop the SumUp offline session.",
                "SUMUP_OFFLINE_SESSION_STOP_FAILED",
                asException(error)
            );
        }
    }

    @PluginMethod
    public void uploadOfflineTransactions(PluginCall call) {
        if (!requireLoggedIn(call) || !beginOfflineOperation(call)) {
            return;
        }

        try {
            SumUpAPI.uploadOfflineTransactions(new UploadOfflineTransactionsStatusListener() {
                @Override
                public void onUploadSuccess() {
                    offlineOperationInProgress.set(false);
                    call.resolve(buildOfflineOperationResult(true, "success", null));
                }

                @Override
                public void onUploadFailure(OfflineUploadFailureReasons failureReasons) {
                    offlineOperationInProgress.set(false);
                    // When no offline transactions remain, the failure callback is reported as
                    // success because nothing was left to upload. Every other reason resolves with
                    // success false and the SDK's own message.
                    String status = mapOfflineUploadStatus(failureReasons);
                    boolean success = "no_offline_transactions".equals(status);
                    call.resolve(buildOfflineOperationResult(
                        success,
                        status,
                        success ? null : failureReasons.getMessage()
                    ));
                }
            });
        } catch (Throwable error) {
            offlineOperationInProgress.set(false);
            call.reject(
                "Failed to upload SumUp offline transactions.",
                "SUMUP_OFFLINE_UPLOAD_FAILED",
                asException(error)
            );
        }
    }

    @PluginMethod
    public void checkout(PluginCall call) {
        // Tap to Pay checkout skips the login, argument and permission checks below; the helper
        // handles the call entirely.
        if ("tapToPay".equals(call.getString("paymentMethod"))) {
            SumUpTapToPay.checkout(getContext(), call);
            return;
        }

        if (!SumUpAPI.isLoggedIn()) {
            call.reject("SumUp merchant is not logged in.", "SUMUP_NOT_LOGGED_IN");
            return;
        }

        // amount is read with getDouble rather than requiredString, so its missing case is
        // rejected explicitly in the block below, while currency and foreignTransactionId reject
        // themselves inside requiredString.
        Double amount = call.getDouble("amount");
        String currency = requiredString(call, "currency", "SUMUP_MISSING_CURRENCY");
        String foreignTransactionId = requiredString(
            call,
            "foreignTransactionId",
            "SUMUP_MISSING_FOREIGN_TRANSACTION_ID"
        );

        // Only amount needs a reject here, since the other two were already rejected by
        // requiredString.
        if (amount == null || currency == null || foreignTransactionId == null) {
            if (amount == null) {
                call.reject("amount is required.", "SUMUP_MISSING_AMOUNT");
            }
            return;
        }

        // Permission callbacks re-enter checkout() from the start, so the login check and argument
        // validation run again after the user grants a permission.
        if (!ensureSumUpRuntimePermissions(call, "handleCheckoutPermissions")) {
            return;
        }

        // Optional fields are forwarded as given, null included. Tip on the reader defaults to
        // off, and both result screens are skipped unless the caller sets false. Example: a call
        // with only amount 10.5, currency "EUR" and foreignTransactionId "order-1" starts checkout
        // with tipOnCardReader false and both screens skipped.
        startActivityForResult(
            call,
            SumUpPaymentProxyActivity.checkoutIntent(
                getContext(),
                amount,
                currency,
                foreignTransactionId,
                call.getString("title"),
                call.getString("receiptEmail"),
                call.getString("receiptPhone"),
                call.getDouble("tipAmount"),
                call.getBoolean("tipOnCardReader", false),
                call.getBoolean("skipSuccessScreen", true),
                call.getBoolean("skipFailedScreen", true)
            ),
            "handleCheckoutResult"
        );
    }

    // Each permission callback rejects the call when the user refused the alias, else re-runs the
    // original method in full, which checks the permissions again and either requests the next
    // alias or continues.
    @PermissionCallback
    private void handleOpenReaderSettingsPermissions(PluginCall call) {
        // true means the call was already rejected, so the original method must not run again.
        if (!rejectRefusedSumUpPermission(call)) {
            openReaderSettings(call);
        }
    }

    @PermissionCallback
    private void handlePrepareForCheckoutPermissions(PluginCall call) {
        if (!rejectRefusedSumUpPermission(call)) {
            prepareForCheckout(call);
        }
    }

    @PermissionCallback
    private void handleCheckoutPermissions(PluginCall call) {
        if (!rejectRefusedSumUpPermission(call)) {
            checkout(call);
        }
    }

    @ActivityCallback
    private void handleLoginResult(PluginCall call, ActivityResult activityResult) {
        // With no call there is nothing to resolve or reject, so the result is dropped.
        if (call == null) {
            return;
        }

        // Each step tolerates null so the logging below never throws.
        Intent data = activityResult == null ? null : activityResult.getData();
        Bundle extras = data == null ? null : data.getExtras();
        // Logs the Activity result code, the SDK code and message, and the login state for
        // diagnosing failed logins; the default 0 serves only as a placeholder in this log line.
        Log.i(TAG, "login result activityResult=" + (activityResult == null ? "null" : activityResult.getResultCode())
            + " sdkResult=" + (extras == null ? "none" : extras.getInt("smp-result-code", 0))
            + " sdkMessage=" + (extras == null ? "none" : extras.getString("smp-message"))
            + " isLoggedIn=" + SumUpAPI.isLoggedIn());

        // Cancellation is checked before the SDK extras, so a cancelled activity is reported as
        // cancelled even if it carried an SDK code.
        if (
            activityResult == null
                || activityResult.getResultCode() == Activity.RESULT_CANCELED
        ) {
            call.reject("SumUp login was cancelled.", "SUMUP_LOGIN_CANCELLED");
            return;
        }

        // Success and "already logged in" both count as a completed login.
        if (extras != null && extras.containsKey("smp-result-code")) {
            // Checked only when the key exists; with no SDK code the decision falls to the
            // isLoggedIn check below. Any other code rejects with the SDK message, or a generic
            // one when empty, and the code's name as the error code; for example code 10 rejects
            // with "ERROR_INVALID_AFFILIATE_KEY".
            int sdkResultCode = extras.getInt("smp-result-code");
            if (sdkResultCode != 1 && sdkResultCode != 11) {
                call.reject(
                    TextUtils.isEmpty(extras.getString("smp-message")) ? "SumUp login failed." : extras.getString("smp-message"),
                    resultCodeName(sdkResultCode)
                );
                return;
            }
        }

        // The SDK state is the final word: a result that was not cancelled but left no logged-in
        // merchant, such as one with no extras, still fails here.
        if (!SumUpAPI.isLoggedIn()) {
            call.reject("SumUp login was not completed.", "SUMUP_LOGIN_FAILED");
            return;
        }

        // Resolving with capabilities hands JavaScript the merchant and reader details right after
        // login.
        call.resolve(buildCapabilities());
    }

    @ActivityCallback
    private void handleReaderSettingsResult(PluginCall call, ActivityResult activityResult) {
        if (call == null) {
            return;
        }

        Log.i(TAG, "reader settings result activityResult=" + (activityResult == null ? "null" : activityResult.getResultCode())
            + " isLoggedIn=" + SumUpAPI.isLoggedIn()
            + " isCardReaderConnected=" + SumUpAPI.isCardReaderConnected());

        // Every result code, cancelled included, resolves; this flow has no failure outcome.
        call.resolve(buildCapabilities());
    }

    @ActivityCallback
    private void handleCheckoutResult(PluginCall call, ActivityResult activityResult) {
        if (call == null) {
            return;
        }

        // Checkout never rejects from here; a missing result and every SDK outcome arrive as a
        // status value in the resolved object.
        call.resolve(buildCheckoutResult(activityResult == null ? null : activityResult.getData()));
    }

    // Mixes fixed flags (sdkAvailable and offlineTransactionsSupported are always true) with live
    // SDK reads. Merchant and reader keys are added only when the SDK returns them, so JavaScript
    // must treat merchantCode, currency, serialNumber, type and batteryLevel as optional.
    private JSObject buildCapabilities() {
        JSObject result = new JSObject();
        result.put("platform", "android");
        result.put("sdkAvailable", true);
        result.put("offlineTransactionsSupported", true);
        result.put("appIdentifier", getContext().getPackageName());
        result.put("isLoggedIn", SumUpAPI.isLoggedIn());
        result.put("tipOnCardReaderAvailable", SumUpAPI.isTipOnCardReaderAvailable());

        // SumUp Tap to Pay capability of this device.
        result.put("tapToPay", SumUpTapToPay.capabilities(getContext()));

        JSObject permissions = new JSObject();
        // Each alias is reported separately, plus "granted", which is true only when both are.
        // Below Android 12, bluetooth reports true because it needs no runtime grant there.
        permissions.put("bluetooth", hasBluetoothRuntimePermission());
        permissions.put("location", hasLocationPermission());
        permissions.put("granted", hasSumUpRuntimePermissions());
        result.put("permissions", permissions);

        Merchant merchant = SumUpAPI.getCurrentMerchant();
        if (merchant != null) {
            result.put("merchantCode", merchant.getMerchantCode());
            if (merchant.getCurrency() != null) {
                // String.valueOf sends the currency object's string form, not the object itself.
                result.put("currency", String.valueOf(merchant.getCurrency()));
            }
        }

        JSObject readerResult = new JSObject();
        readerResult.put("connected", SumUpAPI.isCardReaderConnected());
        SavedCardReaderDetailsResult savedDetailsResult = SumUpAPI.getSavedCardReaderDetails();
        // Only the SavedCardReaderDetails subtype carries details; any other result leaves
        // savedReader holding just "connected".
        if (savedDetailsResult instanceof SavedCardReaderDetailsResult.SavedCardReaderDetails) {
            SavedCardReaderDetailsResult.SavedCardReaderDetails details = (SavedCardReaderDetailsResult.SavedCardReaderDetails) savedDetailsResult;
            readerResult.put("serialNumber", details.getSerialNumber());
            readerResult.put("type", String.valueOf(details.getReaderType()));

            Integer batteryLevel = details.getLastKnownBatteryPercentage();
            if (batteryLevel != null) {
                readerResult.put("batteryLevel", batteryLevel);
            }
        }
        result.put("savedReader", readerResult);

        return result;
    }

    private JSObject buildOfflineSession(OfflineSessionState sessionState) {
        // When the wrapper has no session data, only active and pendingUpload are returned.
        SumUpOfflineSession offlineSession = SumUpOfflineSession.from(sessionState);

        JSObject result = new JSObject();
        result.put("active", offlineSession.active());
        result.put("pendingUpload", offlineSession.pendingUpload());

        OfflineSessionState.SessionData sessionData = offlineSession.data();
        if (sessionData != null) {
            result.put("remainingTimeMillis", sessionData.getRemainingTimeMillis());
            result.put("approvedTransactionCount", sessionData.getApprovedTransactionCount());
            result.put("failedTransactionCount", sessionData.getFailedTransactionCount());
            // The amount is sent as a plain decimal string so JavaScript does no floating-point
            // rounding; toPlainString also avoids exponent form, for example 1E+2 becomes "100".
            result.put(
                "totalApprovedAmount",
                sessionData.getTotalApprovedAmount().toPlainString()
            );
        }

        return result;
    }

    private JSObject buildOfflineOperationResult(boolean success, String status, String message) {
        JSObject result = new JSObject();
        result.put("success", success);
        result.put("status", status);
        // A null or empty message leaves the key out rather than sending an empty string.
        if (!TextUtils.isEmpty(message)) {
            result.put("message", message);
        }
        return result;
    }

    // The result is matched by its runtime class's simple name, which is why it takes Object. null
    // gives an empty name and "unknown", and so does any unmatched subtype; startOfflineSession
    // then treats "unknown" as a failure with the generic message.
    private String mapStartOfflineSessionStatus(Object startOfflineSessionResult) {
        String className = startOfflineSessionResult == null
            ? ""
            : startOfflineSessionResult.getClass().getSimpleName();

        if ("Success".equals(className)) {
            return "success";
        }
        if ("FeatureNotEnabled".equals(className)) {
            return "feature_not_enabled";
        }
        if ("NotEligible".equals(className)) {
            return "not_eligible";
        }
        if ("OfflineLimitsAbsent".equals(className)) {
            return "offline_limits_absent";
        }
        if ("SessionInProgress".equals(className)) {
            return "session_in_progress";
        }
        if ("TransactionsPresent".equals(className)) {
            return "transactions_present";
        }
        if ("UserLoggedOut".equals(className)) {
            return "user_logged_out";
        }
        if ("Failure".equals(className)) {
            return "failure";
        }
        return "unknown";
    }

    // Reached only for statuses that are not success; "failure" and "unknown" fall through to the
    // generic text.
    private String startOfflineSessionMessage(String status) {
        if ("feature_not_enabled".equals(status)) {
            return "SumUp offline transactions are not enabled for this merchant.";
        }
        if ("not_eligible".equals(status)) {
            return "This SumUp merchant or reader is not eligible for offline transactions.";
        }
        if ("offline_limits_absent".equals(status)) {
            return "Reconnect once to refresh SumUp offline limits before taking offline payments.";
        }
        if ("transactions_present".equals(status)) {
            return "Reconnect and upload the previous SumUp offline transactions before starting another session.";
        }
        if ("user_logged_out".equals(status)) {
            return "Reconnect and sign in to SumUp before taking offline payments.";
        }
        return "SumUp could not start an offline transaction session.";
    }

    // Same class-name matching as the start mapping; "user_logged_out", "failure" and "unknown"
    // all resolve with success false and one fixed message.
    private String mapStopOfflineSessionStatus(Object stopOfflineSessionResult) {
        String className = stopOfflineSessionResult == null
            ? ""
            : stopOfflineSessionResult.getClass().getSimpleName();

        if ("Success".equals(className)) {
            return "success";
        }
        if ("NoActiveSession".equals(className)) {
            return "no_active_session";
        }
        if ("UserLoggedOut".equals(className)) {
            return "user_logged_out";
        }
        if ("Failure".equals(className)) {
            return "failure";
        }
        return "unknown";
    }

    // Upload failure reasons are matched by simple class name; null or an unmatched subtype gives
    // "unknown_error", which is reported as not successful.
    private String mapOfflineUploadStatus(OfflineUploadFailureReasons failureReasons) {
        String className = failureReasons == null
            ? ""
            : failureReasons.getClass().getSimpleName();

        if ("NoOfflineTransactions".equals(className)) {
            return "no_offline_transactions";
        }
        if ("DifferentMerchant".equals(className)) {
            return "different_merchant";
        }
        if ("ServerError".equals(className)) {
            return "server_error";
        }
        if ("UserNotLoggedIn".equals(className)) {
            return "user_not_logged_in";
        }
        if ("Exception".equals(className)) {
            return "exception";
        }
        return "unknown_error";
    }

    // Uses the same message and code as the inline login checks in the card reader methods, so
    // JavaScript sees one error for every path.
    private boolean requireLoggedIn(PluginCall call) {
        if (SumUpAPI.isLoggedIn()) {
            return true;
        }
        call.reject("SumUp merchant is not logged in.", "SUMUP_NOT_LOGGED_IN");
        return false;
    }

    private boolean beginOfflineOperation(PluginCall call) {
        // compareAndSet checks and claims the flag in one atomic step, so two calls arriving
        // together cannot both pass; the second is rejected, not queued.
        if (offlineOperationInProgress.compareAndSet(false, true)) {
            return true;
        }
        call.reject(
            "Another SumUp offline operation is already in progress.",
            "SUMUP_OFFLINE_OPERATION_BUSY"
        );
        return false;
    }

    private Exception asException(Throwable error) {
        if (error instanceof Exception) {
            return (Exception) error;
        }
        // PluginCall.reject takes an Exception, so other throwables are wrapped with the original
        // as the cause.
        return new Exception(error);
    }

    private JSObject buildCheckoutResult(Intent data) {
        JSObject result = new JSObject();
        // With no data or no extras there is no SDK code to read, so the outcome is reported as
        // cancelled rather than fail.
        if (data == null || data.getExtras() == null) {
            result.put("status", "cancelled");
            result.put("message", "SumUp checkout returned no result.");
            return result;
        }

        Bundle extras = data.getExtras();
        // Bundle.getInt returns 0 when the key is absent; 0 maps to status "fail" and the name
        // "UNKNOWN".
        int sdkResultCode = extras.getInt("smp-result-code");
        result.put("sdkResultCode", sdkResultCode);
        result.put("sdkResultCodeName", resultCodeName(sdkResultCode));
        // Example: code 15 gives status "pending" with name "ERROR_UNKNOWN_TRANSACTION_STATUS";
        // code 2 gives "fail" with "ERROR_TRANSACTION_FAILED".
        result.put("status", mapResultCode(sdkResultCode));
        result.put("message", extras.getString("smp-message"));
        result.put("sdkErrorClass", extras.getString("qualezoErrorClass"));
        result.put("transactionCode", extras.getString("smp-tx-code"));
        result.put("foreignTransactionId", extras.getString("foreign-tx-id"));
        result.put("readerModel", extras.getString("card-reader-model"));
        result.put("readerFirmwareVersion", extras.getString("card-reader-firmware-version"));

        // Getters on the transaction info are looked up by name. Any value found overwrites the
        // key of the same name set from the flat extras above, such as transactionCode, and every
        // value is sent as a string.
        Parcelable txInfo = extras.getParcelable("tx-info");
        if (txInfo != null) {
            putReflection(result, txInfo, "transactionCode", "getTransactionCode");
            putReflection(result, txInfo, "foreignTransactionId", "getForeignTransactionId");
            putReflection(result, txInfo, "amount", "getAmount");
            putReflection(result, txInfo, "tipAmount", "getTipAmount");
            putReflection(result, txInfo, "currency", "getCurrency");
            putReflection(result, txInfo, "entryMode", "getEntryMode");

            // The card lookup has its own try, so a reflection failure only leaves the card keys
            // out while the fields above stay.
            try {
                Object card = txInfo.getClass().getMethod("getCard").invoke(txInfo);
                if (card != null) {
                    putReflection(result, card, "cardType", "getType");
                    putReflection(result, card, "cardLast4", "getLast4Digits");
                }
            } catch (Exception ignored) { }
        }

        return result;
    }

    // Code 1 maps to success and 15 to pending; every other value, 0 included, is "fail".
    private String mapResultCode(int sdkResultCode) {
        if (sdkResultCode == 1) {
            return "success";
        }
        if (sdkResultCode == 15) {
            return "pending";
        }
        return "fail";
    }

    // These names serve as the login rejection code and as sdkResultCodeName in checkout results;
    // any value outside 1 to 15 gives "UNKNOWN".
    private String resultCodeName(int sdkResultCode) {
        if (sdkResultCode == 1) return "SUCCESSFUL";
        if (sdkResultCode == 2) return "ERROR_TRANSACTION_FAILED";
        if (sdkResultCode == 3) return "ERROR_GEOLOCATION_REQUIRED";
        if (sdkResultCode == 4) return "ERROR_INVALID_PARAM";
        if (sdkResultCode == 5) return "ERROR_INVALID_TOKEN";
        if (sdkResultCode == 6) return "ERROR_NO_CONNECTIVITY";
        if (sdkResultCode == 7) return "ERROR_PERMISSION_DENIED";
        if (sdkResultCode == 8) return "ERROR_NOT_LOGGED_IN";
        if (sdkResultCode == 9) return "ERROR_DUPLICATE_FOREIGN_TX_ID";
        if (sdkResultCode == 10) return "ERROR_INVALID_AFFILIATE_KEY";
        if (sdkResultCode == 11) return "ERROR_ALREADY_LOGGED_IN";
        if (sdkResultCode == 12) return "ERROR_INVALID_AMOUNT_DECIMALS";
        if (sdkResultCode == 13) return "ERROR_API_LEVEL_TOO_LOW";
        if (sdkResultCode == 14) return "ERROR_CARD_READER_SETTINGS_OFF";
        if (sdkResultCode == 15) return "ERROR_UNKNOWN_TRANSACTION_STATUS";
        return "UNKNOWN";
    }

    // Invokes a public no-argument getter by name. A missing method, an access error or a throwing
    // getter is swallowed and the key skipped, as is a null value.
    private void putReflection(JSObject result, Object source, String key, String methodName) {
        try {
            Object value = source.getClass().getMethod(methodName).invoke(source);
            if (value != null) {
                result.put(key, String.valueOf(value));
            }
        } catch (Exception ignored) { }
    }

    // On null or empty the call is rejected and null returned, so callers must stop without
    // resolving. Example: currency "" rejects with "currency is required." and
    // SUMUP_MISSING_CURRENCY.
    private String requiredString(PluginCall call, String key, String code) {
        String value = call.getString(key);
        if (TextUtils.isEmpty(value)) {
            call.reject(key + " is required.", code);
            return null;
        }
        return value;
    }

    // Asks for one alias at a time, bluetooth first. The permission callback re-enters the method,
    // so a second pass asks for location; the result is true only when both are granted.
    private boolean ensureSumUpRuntimePermissions(PluginCall call, String callbackName) {
        if (!hasBluetoothRuntimePermission()) {
            requestPermissionForAlias("bluetooth", call, callbackName);
            return false;
        }

        if (!hasLocationPermission()) {
            requestPermissionForAlias("location", call, callbackName);
            return false;
        }

        return true;
    }

    // An alias the user refused is no longer in the PROMPT state. Asking for it again would loop
    // once the user chose never to be asked, so the call is rejected instead.
    private boolean rejectRefusedSumUpPermission(PluginCall call) {
        // Uses the same order as ensureSumUpRuntimePermissions, so it judges the alias that was
        // just requested.
        String missing = !hasBluetoothRuntimePermission() ? "bluetooth" : !hasLocationPermission() ? "location" : null;
        // When nothing is missing, or the alias can still be asked for, false lets the original
        // method rerun and continue or ask again.
        if (missing == null || getPermissionState(missing) == PermissionState.PROMPT) {
            return false;
        }
        call.reject("SumUp needs the " + missing + " permission.", "SUMUP_PERMISSION_DENIED");
        return true;
    }

    private boolean hasSumUpRuntimePermissions() {
        return hasBluetoothRuntimePermission() && hasLocationPermission();
    }

    private boolean hasBluetoothRuntimePermission() {
        // Android 12 (API 31) introduced runtime Bluetooth permissions; below it they are granted
        // at install, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return getPermissionState("bluetooth") == PermissionState.GRANTED;
    }

    private boolean hasLocationPermission() {
        // Location has no version gate: it must be granted on every API level.
        return getPermissionState("location") == PermissionState.GRANTED;
    }
}
