/*
 * Bridges Capacitor calls from the web layer to an external payment terminal app, launched through
 * deep-link intents, and sends each result back to the calling script. Online operations build a
 * query URI with buildUri and pick an installed package through resolveLaunchTarget. The call is
 * kept alive in pendingCallRef/pendingCallId until handleOnNewIntent receives a matching callback
 * or a two-minute fallback fires. Offline operations run on one worker thread against
 * VivaOfflinePayments and are resolved from the saved offline record rather than from the callback
 * itself. The pending call, offlineLaunchQueued and offlineOperationId are shared by both paths,
 * so only one terminal operation can be in flight at a time.
 */
package io.qualezo.sunmi.viva;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.qualezo.payments.OfflineApp2AppRefusal;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "VivaPayment")
public class VivaPaymentPlugin extends Plugin {

    private static final String TAG = "VivaPayment";
    /**
     * Used by callbackScheme when the app defines no viva_callback_scheme string resource.
     */
    private static final String DEFAULT_CALLBACK_SCHEME = "fiestdashboard";
    /**
     * Base URI for every launch; buildUri and foreground append their query parameters to it.
     */
    private static final String VIVA_URI = "vivapayclient://pay/v1";
    private static final String CALLBACK_HOST = "result";
    private static final String ENV_AUTO = "auto";
    private static final String ENV_DEMO = "demo";
    private static final String ENV_PRODUCTION = "production";
    private static final String VIVA_PRODUCTION_PACKAGE = "com.vivawallet.spoc.payapp";
    private static final String VIVA_DEMO_PACKAGE = "com.vivawallet.spoc.payapp.demo";
    /**
     * Two minutes. Both the online cancel fallback and the offline record fallback wait this long
     * after a launch.
     */
    private static final long CANCEL_FALLBACK_DELAY_MS = 120000L;
    /**
     * Reject code for any offline failure that is not an OfflineApp2AppRefusal.
     */
    static final String OFFLINE_UNAVAILABLE_CODE = "VIVA_OFFLINE_UNAVAILABLE";

    /**
     * Callback id of the call kept alive for the terminal app; getPendingCall uses it to fetch the
     * call from the bridge when pendingCallRef is null.
     */
    private String pendingCallId;
    private PluginCall pendingCallRef;
    /**
     * Non-null only while the pending call is an offline launch; handleOnNewIntent and
     * cancelPendingOperation use it to send that call to resolveOfflineOperation instead of
     * resolving it with an online callback.
     */
    private String offlineOperationId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so offline store reads and writes run one at a time, in submission order and
     * off the main thread.
     */
    private final ExecutorService offlineWorker = Executors.newSingleThreadExecutor();
    /**
     * Held from an offline method's guard check until its call is either registered as pending or
     * finished; launchViva, sale and the other offline entry points refuse to start while it is
     * set.
     */
    private final AtomicBoolean offlineLaunchQueued = new AtomicBoolean();
    /**
     * Only one fallback is tracked; cancelPendingFallback removes it before a new one is stored.
     */
    private Runnable pendingCancelFallback;
    private VivaOfflinePayments offlinePayments;

    /**
     * Built lazily on first use and then reused. The method is synchronized because it is called
     * from both the worker and the main thread. A null server URL is passed on as an empty string.
     */
    private synchronized VivaOfflinePayments offlinePayments() {
        if (offlinePayments == null) offlinePayments = new VivaOfflinePayments(
                getContext(),
                safe(getBridge().getConfig().getServerUrl()),
                callbackScheme());
        return offlinePayments;
    }

    /**
     * Own interface rather than Callable-free Runnable so the lambdas below can throw checked
     * exceptions such as JSONException.
     */
    private interface OfflineRead { JSONObject run() throws Exception; }

    /**
     * Runs read on the offline worker and resolves or rejects the call from that thread. Every
     * exception is logged through offlineRefusal and mapped to a message and code by the two
     * helpers below.
     */
    private void offlineRead(PluginCall call, OfflineRead read) {
        offlineWorker.execute(() -> {
            try {
                call.resolve(JSObject.fromJSONObject(read.run()));
            } catch (Exception e) {
                Log.w(TAG, "Offline App2App refused: " + offlineRefusal(e));
                call.reject(offlineRejectMessage(e), offlineRejectCode(e));
            }
        });
    }

    /**
     * An OfflineApp2AppRefusal supplies its reason's own code; anything else, including a
     * JSONException or a missing-scope IllegalArgumentException, becomes VIVA_OFFLINE_UNAVAILABLE.
     */
    static String offlineRejectCode(Exception e) {
        return e instanceof OfflineApp2AppRefusal
                ? ((OfflineApp2AppRefusal) e).getReason().getCode()
                : OFFLINE_UNAVAILABLE_CODE;
    }

    /**
     * Only a refusal's message reaches the script; every other exception gets this fixed text, so
     * internal exception messages are never returned to the caller.
     */
    static String offlineRejectMessage(Exception e) {
        return e instanceof OfflineApp2AppRefusal
                ? e.getMessage()
                : "Offline Viva records are unavailable. Reconnect or check the saved payment before charging again.";
    }

    /**
     * JSON numbers may arrive as Integer, Long or Double. For example, 1250 gives 1250, 1250.0
     * gives 1250, and 12.5, "1250" or null all end in the exception below.
     */
    static long offlineAmountCents(Object value) {
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        if (value instanceof Double) {
            double amount = (Double) value;
            // The rint comparison rejects fractional values. The bound keeps the double-to-long
            // cast well inside the range where doubles still hold whole numbers exactly.
            if (amount == Math.rint(amount) && Math.abs(amount) < 1_000_000_000_000D) {
                return (long) amount;
            }
        }
        // Reached for null, strings, fractional or too-large doubles, and any other type.
        throw new IllegalArgumentException("Missing offline payment amount");
    }

    /**
     * Builds the log text. NumberFormatException is excluded even though it is an
     * IllegalArgumentException, so its message is never shown. Example: "IllegalArgumentException:
     * Missing offline payment scope", versus just "JSONException" for other types.
     */
    static String offlineRefusal(Exception e) {
        boolean exposeMessage = (e instanceof IllegalStateException
                || e instanceof IllegalArgumentException)
                && !(e instanceof NumberFormatException);
        return e.getClass().getSimpleName() +
                (exposeMessage && e.getMessage() != null ? ": " + e.getMessage() : "");
    }

    @PluginMethod
    public void provisionOffline(PluginCall call) {
        // All three arguments are evaluated on the worker. A missing restaurantId or userId throws
        // there and is rejected with VIVA_OFFLINE_UNAVAILABLE.
        offlineRead(call, () -> offlinePayments().provision(
                requiredScope(call, "restaurantId"),
                requiredScope(call, "userId"),
                callbackStore().getSourceTerminalId()));
    }

    @PluginMethod
    public void getOfflineStatus(PluginCall call) {
        offlineRead(call, () -> offlinePayments().status(
                requiredScope(call, "restaurantId"), requiredScope(call, "userId"),
                callbackStore().getSourceTerminalId()));
    }

    @PluginMethod
    public void clearOfflineGrant(PluginCall call) {
        // Resolves with an empty object once clearGrant returns without throwing.
        offlineRead(call, () -> {
            offlinePayments().clearGrant();
            return new JSONObject();
        });
    }

    @PluginMethod
    public void getOfflinePayments(PluginCall call) {
        offlineRead(call, () -> {
            // A reply that cold-started the activity sits on the launch intent and never passes
            // through handleOnNewIntent, so it is received here before the state is read.
            Uri current = getActivity().getIntent().getData();
            if (current != null && offlinePayments().isCallback(current)
                    && offlinePayments().receive(current) != null) {
                // The intent is cleared on the main thread, and only if it still carries the same
                // URI, so a newer intent delivered in the meantime is not wiped.
                mainHandler.post(() -> {
                    if (current.equals(getActivity().getIntent().getData())) {
                        getActivity().getIntent().setData(null);
                    }
                });
            }
            // The payment state is returned whether or not a reply was taken from the intent.
            return new JSONObject().put("payments", offlinePayments().state(
                    requiredScope(call, "restaurantId"), requiredScope(call, "userId")));
        });
    }

    @PluginMethod
    public synchronized void prepareOfflineSale(PluginCall call) {
        // The compareAndSet claims offlineLaunchQueued atomically, so a second prepare, release or
        // launch arriving before this one finishes is rejected rather than queued behind it.
        if (getPendingCall() != null || !offlineLaunchQueued.compareAndSet(false, true)) {
            call.reject("Another Viva operation is in progress.", "VIVA_OPERATION_IN_PROGRESS");
            return;
        }
        offlineRead(call, () -> {
            try {
                // Checked again on the worker because an online launch or callback may have
                // arrived after the guard above. Any stored callback or pending checkout blocks
                // the offline sale with PAYMENT_UNRESOLVED.
                if (getPendingCall() != null || callbackStore().hasCallback()
                        || callbackStore().pendingCheckouts().length() > 0) {
                    throw new OfflineApp2AppRefusal(
                            OfflineApp2AppRefusal.Reason.PAYMENT_UNRESOLVED,
                            "Viva payment recovery is pending");
                }
                JSObject source = call.getObject("sourceSnapshot");
                if (source == null) throw new IllegalArgumentException("Missing original sale");
                // prepare stores the attempt and payload converts the stored record into the
                // object returned to the script; nothing is launched here.
                return offlinePayments().payload(offlinePayments().prepare(
                        requiredScope(call, "restaurantId"),
                        requiredScope(call, "userId"),
                        requiredScope(call, "cartInstanceId"),
                        offlineAmountCents(call.getData().opt("amountCents")),
                        source, callbackStore().getSourceTerminalId()));
            } finally {
                // Released in finally so a failed prepare does not leave every later Viva
                // operation blocked.
                offlineLaunchQueued.set(false);
            }
        });
    }

    @PluginMethod
    public void cancelPreparedOfflineSale(PluginCall call) {
        offlineRead(call, () -> offlinePayments().cancelPrepared(
                requiredScope(call, "restaurantId"), requiredScope(call, "userId"),
                requiredScope(call, "clientOperationId")));
    }

    @PluginMethod
    public synchronized void releaseUnknownOfflineSale(PluginCall call) {
        // Boolean.TRUE.equals treats an absent flag as false.
        boolean noCardPresented = Boolean.TRUE.equals(call.getBoolean("noCardPresented"));
        boolean reviewedNoTransaction = Boolean.TRUE.equals(call.getBoolean("reviewedNoTransaction"));
        // Exactly one of the two flags must be true: both true or both false is rejected, as is
        // any active or queued operation.
        if (noCardPresented == reviewedNoTransaction || getPendingCall() != null
                || !offlineLaunchQueued.compareAndSet(false, true)) {
            call.reject("Finish the active Viva operation before administrator review.",
                    "VIVA_RECOVERY_REQUIRED");
            return;
        }
        offlineRead(call, () -> {
            try {
                // Rechecked on the worker because an online call may have become pending after the
                // guard above.
                if (getPendingCall() != null) throw new IllegalStateException("Viva operation is active");
                // Only reviewedNoTransaction is passed on; once the check above has passed,
                // noCardPresented is always its negation. journalVersion is parsed with the same
                // whole-number rules as an amount.
                return offlinePayments().releaseUnknown(
                        requiredScope(call, "restaurantId"), requiredScope(call, "userId"),
                        requiredScope(call, "clientOperationId"),
                        requiredScope(call, "cartInstanceId"),
                        offlineAmountCents(call.getData().opt("journalVersion")), reviewedNoTransaction);
            } finally {
                offlineLaunchQueued.set(false);
            }
        });
    }

    @PluginMethod
    public void refreshOfflineSettlement(PluginCall call) {
        offlineRead(call, () -> offlinePayments().refreshSettlement(
                requiredScope(call, "restaurantId"), requiredScope(call, "userId"),
                requiredScope(call, "clientOperationId")));
    }

    @PluginMethod
    public void saleOffline(PluginCall call) {
        // Opens an attempt that prepareOfflineSale already stored, identified by
        // clientOperationId.
        launchOffline(call, false);
    }

    @PluginMethod
    public void recoverOffline(PluginCall call) {
        // Reopens the unresolved attempt for this scope and terminal instead of one named by the
        // caller.
        launchOffline(call, true);
    }

    /**
     * Throws instead of rejecting because it runs inside worker lambdas; offlineRead or
     * launchOffline turns the exception into the rejection.
     */
    private String requiredScope(PluginCall call, String field) {
        String value = call.getString(field);
        if (TextUtils.isEmpty(value)) throw new IllegalArgumentException("Missing offline payment scope");
        return value;
    }

    /**
     * The flag taken here stays set through the worker read and is released on the main thread
     * only once the call is pending or has failed, so no online launch can slip into that gap.
     */
    private synchronized void launchOffline(PluginCall call, boolean recover) {
        if (getPendingCall() != null || !offlineLaunchQueued.compareAndSet(false, true)) {
            call.reject("Another Viva operation is in progress.", "VIVA_OPERATION_IN_PROGRESS");
            return;
        }
        offlineWorker.execute(() -> {
            try {
                VivaOfflinePayments.Launch prepared = recover
                        ? offlinePayments().recover(
                                requiredScope(call, "restaurantId"), requiredScope(call, "userId"),
                                callbackStore().getSourceTerminalId())
                        : offlinePayments().launchPrepared(
                                requiredScope(call, "restaurantId"), requiredScope(call, "userId"),
                                requiredScope(call, "clientOperationId"));
                // Pending-call fields, the bridge and the activity are only touched on the main
                // thread, so the result is handed back there.
                mainHandler.post(() -> {
                    // A null launch means there is nothing to open now; the call resolves with
                    // deferred true instead of waiting for the terminal app.
                    if (prepared == null) {
                        offlineLaunchQueued.set(false);
                        call.resolve(new JSObject().put("deferred", true));
                        return;
                    }
                    try {
                        // Re-checked because the state may have changed while the worker ran. The
                        // throw lands in the catch below before the call was registered, so the
                        // call is rejected.
                        if (getPendingCall() != null) throw new IllegalStateException("Viva became busy");
                        // Setting this marks the pending call as offline, which changes how
                        // callbacks, cancellation and fallback treat it.
                        offlineOperationId = prepared.getRecord().getJSONObject("attempt")
                                .getString("clientOperationId");
                        call.setKeepAlive(true);
                        pendingCallId = call.getCallbackId();
                        pendingCallRef = call;
                        getBridge().saveCall(call);
                        // Cleared only after the call is saved as pending, so getPendingCall takes
                        // over as the guard with no moment where neither blocks a new launch.
                        offlineLaunchQueued.set(false);
                        // The launch URI comes from the offline record rather than buildUri.
                        Intent intent = new Intent(Intent.ACTION_VIEW, prepared.getUri())
                                .setPackage(VIVA_DEMO_PACKAGE)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        getActivity().startActivity(intent);
                        Log.i(TAG, "Offline App2App handoff action=" + prepared.getUri()
                                .getQueryParameter("action"));
                        // Unlike scheduleCancelFallback, this fallback asks the saved record for
                        // the outcome instead of reporting cancellation.
                        cancelPendingFallback();
                        pendingCancelFallback = () -> resolveOfflineOperation(call);
                        mainHandler.postDelayed(pendingCancelFallback, CANCEL_FALLBACK_DELAY_MS);
                    } catch (Exception e) {
                        offlineLaunchQueued.set(false);
                        // If startActivity failed after the call was registered, the saved record
                        // decides the result; if the call never became pending, it is rejected
                        // outright.
                        if (getPendingCall() == call) resolveOfflineOperation(call);
                        else call.reject("The saved Viva payment needs recovery before another charge.",
                                "VIVA_OFFLINE_RECOVERY_REQUIRED");
                    }
                });
            } catch (Exception e) {
                // Failures on the worker, such as a missing scope or an unreadable record, happen
                // before the call is saved, so a plain rejection is enough.
                offlineLaunchQueued.set(false);
                call.reject("The saved Viva payment could not be opened. Check it before charging again.",
                        "VIVA_OFFLINE_RECOVERY_REQUIRED");
            }
        });
    }

    private void resolveOfflineOperation(PluginCall call) {
        // Captured now because the field can be cleared on the main thread before the worker task
        // runs.
        String operationId = offlineOperationId;
        offlineWorker.execute(() -> {
            try {
                // A null id is treated the same as a missing record and takes the rejection path.
                JSONObject record = operationId == null ? null : offlinePayments().current(operationId);
                if (record == null) throw new IllegalStateException("Missing offline attempt");
                JSObject payload = JSObject.fromJSONObject(offlinePayments().payload(record));
                mainHandler.post(() -> {
                    // Only the first resolution that still finds this call pending acts. A later
                    // fallback, callback or cancel request for the same call does nothing.
                    if (getPendingCall() == call) {
                        offlineOperationId = null;
                        resolveCall(call, payload);
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (getPendingCall() == call) {
                        // Mirrors resolveCall but rejects, clearing the fallback and every pending
                        // field before releasing the call.
                        cancelPendingFallback();
                        pendingCallRef = null;
                        pendingCallId = null;
                        offlineOperationId = null;
                        call.reject("The payment result is saved on this device but cannot be read. Do not charge again.",
                                "VIVA_OFFLINE_RECOVERY_REQUIRED");
                        call.release(getBridge());
                    }
                });
            }
        });
    }

    @PluginMethod
    public void sale(PluginCall call) {
        try {
            // Blocks a new card sale while an offline launch is queued or any offline attempt
            // lacks its result. If the offline records cannot be read, the sale is also refused.
            if (offlineLaunchQueued.get() || offlinePayments().hasUnresolved()) {
                call.reject("An offline Viva payment still needs its result.", "VIVA_RECOVERY_REQUIRED");
                return;
            }
        } catch (Exception e) {
            call.reject("Offline payment records could not be read.", "VIVA_RECOVERY_REQUIRED");
            return;
        }
        boolean pendingCallback = callbackStore().hasCallback();
        Log.i(TAG, "Sale requested environment=" + readEnvironment(call) + " callbackPending=" + pendingCallback);
        // A stored callback blocks new sales unless the script passes allowPendingRecovery true,
        // which lets a recovery flow proceed.
        if (pendingCallback
            && !Boolean.TRUE.equals(call.getBoolean("allowPendingRecovery", false))) {
            Log.w(TAG, "Rejecting sale because a previous callback is awaiting acknowledgement");
            call.reject("A previous Viva payment result must be confirmed before starting another sale.", "VIVA_RECOVERY_REQUIRED");
            return;
        }
        String merchantId = requiredString(call, "merchantID");
        Long amount = requiredLong(call, "amount");
        // requiredString and requiredLong have already rejected the call, so returning is all that
        // is left.
        if (merchantId == null || amount == null) {
            return;
        }
        // buildUri drops empty values, so unset optional fields never appear in the URI. tipAmount
        // always goes out, defaulting to "0", and show_rating is always "false".
        Uri intentUri = buildUri(
            "sale",
            merchantId,
            "amount", String.valueOf(amount),
            "tipAmount", String.valueOf(readLong(call, "tipAmount", 0L)),
            "clientTransactionId", safe(call.getString("clientTransactionId")),
            "sourceCode", safe(call.getString("sourceCode")),
            "show_receipt", String.valueOf(call.getBoolean("showReceipt", false)),
            "show_rating", "false",
            "show_transaction_result", String.valueOf(call.getBoolean("showResult", false)),
            "paymentMethod", safe(call.getString("paymentMethod")),
            "SaleToAcquirerData", safe(call.getString("saleToAcquirerData")),
            "ISV_amount", asString(readLong(call, "isvAmount", null)),
            "ISV_clientId", safe(call.getString("isvClientId")),
            "ISV_clientSecret", safe(call.getString("isvClientSecret")),
            "ISV_sourceCode", safe(call.getString("isvSourceCode")),
            "ISV_merchantId", safe(call.getString("isvMerchantId")),
            "ISV_currencyCode", asString(readLong(call, "isvCurrencyCode", null)),
            "ISV_merchantSourceCode", safe(call.getString("isvMerchantSourceCode")),
            "ISV_customerTrns", safe(call.getString("isvCustomerTrns")),
            "ISV_clientTransactionId", safe(call.getString("isvClientTransactionId"))
        );
        // launchViva adds the guards that every online action shares, and it stores the checkout
        // context because the action is "sale".
        launchViva(call, intentUri, readEnvironment(call));
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String merchantId = requiredString(call, "merchantID");
        Long amount = requiredLong(call, "amount");
        if (merchantId == null || amount == null) {
            return;
        }
        // referenceNumber and transactionId are optional here; when they are empty they are left
        // out of the URI, and the latter is sent as txId.
        Uri intentUri = buildUri(
            "cancel",
            merchantId,
            "amount", String.valueOf(amount),
            "referenceNumber", safe(call.getString("referenceNumber")),
            "txId", safe(call.getString("transactionId"))
        );
        launchViva(call, intentUri, readEnvironment(call));
    }

    @PluginMethod
    public void preauth(PluginCall call) {
        String merchantId = requiredString(call, "merchantID");
        Long amount = requiredLong(call, "amount");
        if (merchantId == null || amount == null) {
            return;
        }
        // Sends only the amount beyond the common parameters that buildUri adds.
        Uri intentUri = buildUri("pre-auth", merchantId, "amount", String.valueOf(amount));
        launchViva(call, intentUri, readEnvironment(call));
    }

    @PluginMethod
    public void capturePreauth(PluginCall call) {
        String merchantId = requiredString(call, "merchantID");
        Long amount = requiredLong(call, "amount");
        String referenceNumber = requiredString(call, "referenceNumber");
        if (merchantId == null || amount == null || referenceNumber == null) {
            return;
        }
        Uri intentUri = buildUri(
            "capture",
            merchantId,
            "amount", String.valueOf(amount),
            "referenceNumber", referenceNumber
        );
        launchViva(call, intentUri, readEnvironment(call));
    }

    @PluginMethod
    public void abort(PluginCall call) {
        String merchantId = requiredString(call, "merchantID");
        if (merchantId == null) {
            return;
        }
        // Carries only the common parameters; amount is not required here.
        Uri intentUri = buildUri("abort", merchantId);
        launchViva(call, intentUri, readEnvironment(call));
    }

    @PluginMethod
    public void foreground(PluginCall call) {
        String environment = readEnvironment(call);
        // Unlike buildUri, this URI has no merchantKey, appId or callback, and the call resolves
        // as soon as the app opens instead of staying pending.
        Uri intentUri = Uri.parse(VIVA_URI).buildUpon()
            .appendQueryParameter("action", "foreground")
            .build();
        LaunchTarget target = resolveLaunchTarget(environment, hasExplicitEnvironment(call));
        if (target == null || TextUtils.isEmpty(target.targetPackage)) {
            String reason = target == null ? "No Viva package is available on this device." : target.reason;
            call.reject(reason, "APP_NOT_FOUND");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
        intent.setPackage(target.targetPackage);
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing task forward, whereas launchViva
        // uses NEW_TASK with EXCLUDE_FROM_RECENTS to start an operation.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject("Viva Terminal app is not installed or cannot handle the request.", "APP_NOT_FOUND");
            return;
        }
        try {
            getActivity().startActivity(intent);
            JSObject result = new JSObject();
            result.put("opened", true);
            result.put("environment", target.effectiveEnvironment);
            call.resolve(result);
            Log.i(TAG, "Foregrounding Viva environment=" + target.effectiveEnvironment + " package=" + target.targetPackage);
        } catch (ActivityNotFoundException notFound) {
            call.reject("Viva Terminal app is not installed.", "APP_NOT_FOUND", notFound);
        } catch (Exception launchFailed) {
            call.reject("Failed to foreground Viva Terminal app.", "VIVA_LAUNCH_FAILED", launchFailed);
        }
    }

    @PluginMethod
    public void cancelPendingOperation(PluginCall call) {
        // Three outcomes: an offline pending call defers to its record, no pending call reports
        // cancelled false, and an online pending call is resolved as cancelled.
        PluginCall pendingCall = getPendingCall();
        JSObject result = new JSObject();
        if (offlineOperationId != null && pendingCall != null) {
            // Let the saved offline record decide the outcome instead of
            // reporting the operation as cancelled.
            resolveOfflineOperation(pendingCall);
            result.put("cancelled", false);
            call.resolve(result);
            return;
        }
        // Nothing is pending, so there is nothing to cancel and the call reports false.
        if (pendingCall == null) {
            result.put("cancelled", false);
            call.resolve(result);
            return;
        }

        JSObject cancelledResponse = new JSObject();
        cancelledResponse.put("status", "cancelled");
        cancelledResponse.put("message", "Viva payment was closed before completion.");
        cancelledResponse.put("action", "sale");
        // The clientTransactionId is copied only when the pending call had one, so the script can
        // match the cancellation to its checkout.
        putOptional(cancelledResponse, "clientTransactionId", pendingCall.getString("clientTransactionId"));

        // Clears the stored active transaction id before the pending call is resolved.
        callbackStore().rememberActiveClientTransactionId(null);
        resolveCall(pendingCall, cancelledResponse);

        result.put("cancelled", true);
        call.resolve(result);
        Log.i(TAG, "Released inactive Viva operation as cancelled");
    }

    @PluginMethod
    public void activatePos(PluginCall call) {
        String merchantId = requiredString(call, "merchantID");
        String apiKey = requiredString(call, "apiKey");
        String apiSecret = requiredString(call, "apiSecret");
        if (merchantId == null || apiKey == null || apiSecret == null) {
            return;
        }
        Uri intentUri = buildUri(
            "activatePos",
            merchantId,
            "apiKey", apiKey,
            "apiSecret", apiSecret,
            "sourceCode", safe(call.getString("sourceCode")),
            "pinCode", safe(call.getString("pinCode"))
        );
        launchViva(call, intentUri, readEnvironment(call));
    }

    @PluginMethod
    public void setMode(PluginCall call) {
        String merchantId = requiredString(call, "merchantID");
        if (merchantId == null) {
            return;
        }
        // An absent or empty mode becomes "attended".
        String mode = safe(call.getString("mode"), "attended");
        Uri intentUri = buildUri("setMode", merchantId, "mode", mode);
        launchViva(call, intentUri, readEnvironment(call));
    }

    @PluginMethod
    public void setOnline(PluginCall call) {
        // No merchantID is needed, so this builds the URI directly rather than through buildUri.
        Uri intentUri = Uri.parse(VIVA_URI).buildUpon()
            .appendQueryParameter("appId", getContext().getPackageName())
            .appendQueryParameter("action", "setOnline")
            .appendQueryParameter("callback", callbackUri())
            .build();
        launchViva(call, intentUri, readEnvironment(call));
    }

    @PluginMethod
    public void transactionDetails(PluginCall call) {
        String merchantId = requiredString(call, "merchantID");
        String clientTransactionId = requiredString(call, "clientTransactionId");
        if (merchantId == null || clientTransactionId == null) {
            return;
        }
        String defaultSourceTerminalId = callbackStore().getSourceTerminalId();
        // An explicit sourceTerminalId wins; otherwise the id kept by the callback store is used,
        // and if both are empty the call is rejected.
        String sourceTerminalId = safe(call.getString("sourceTerminalId"), defaultSourceTerminalId);
        if (TextUtils.isEmpty(sourceTerminalId)) {
            call.reject(
                "sourceTerminalId is required until this device has completed a Viva payment.",
                "VIVA_MISSING_SOURCETERMINALID"
            );
            return;
        }
        Uri intentUri = buildUri(
            "transactionDetails",
            merchantId,
            "clientTransactionId", clientTransactionId,
            "sourceTerminalId", sourceTerminalId
        );
        launchViva(call, intentUri, readEnvironment(call));
    }

    @PluginMethod
    public void batch(PluginCall call) {
        String merchantId = requiredString(call, "merchantID");
        if (merchantId == null) {
            return;
        }
        // An absent or empty batchAction becomes "open".
        String batchAction = safe(call.getString("batchAction"), "open");
        Uri intentUri = buildUri("batch", merchantId, "batchAction", batchAction);
        launchViva(call, intentUri, readEnvironment(call));
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // Each package is probed separately with isPackageInstalled, so the result reflects both
        // packages.
        boolean demoInstalled = isPackageInstalled(VIVA_DEMO_PACKAGE);
        boolean productionInstalled = isPackageInstalled(VIVA_PRODUCTION_PACKAGE);
        JSObject result = new JSObject();
        result.put("canLaunchVivaApp", demoInstalled || productionInstalled);
        result.put("demoInstalled", demoInstalled);
        result.put("productionInstalled", productionInstalled);
        result.put("defaultEnvironment", defaultEnvironment());
        result.put("callbackUri", callbackUri());
        // Omitted from the result when the store has no terminal id yet.
        putOptional(result, "sourceTerminalId", callbackStore().getSourceTerminalId());
        call.resolve(result);
    }

    @PluginMethod
    public void consumeLastCallbackResult(PluginCall call) {
        // Differs from getLastCallbackResult only in using consume instead of peek on the store.
        resolveCallbackResult(call, callbackStore().consume());
    }


    @PluginMethod
    public void getRecoveryState(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("queueVersion", 1);
            result.put("offlineAdminRecoveryVersion", 2);
            PluginCall activeCall = getPendingCall();
            boolean offlineUnresolved = offlinePayments().hasUnresolved();
            result.put("offlineAttemptPending", offlineUnresolved);
            // Reports busy if an online call is pending, an offline launch is queued, or an
            // offline attempt is unresolved.
            result.put("operationInProgress", activeCall != null || offlineLaunchQueued.get()
                    || offlineUnresolved);
            if (activeCall != null) {
                putOptional(result, "activeCheckoutId", activeCall.getString("clientTransactionId"));
            }
            JSONArray callbacks = new JSONArray();
            // Each stored callback URI goes through toResultPayload, so recovery entries have the
            // same shape as live results.
            for (Uri callback : callbackStore().callbacks()) callbacks.put(toResultPayload(callback));
            result.put("callbacks", callbacks);
            result.put("pendingCheckouts", callbackStore().pendingCheckouts());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Viva recovery records could not be read.", "APP2APP_RECOVERY_REQUIRED", e);
        }
    }

    @PluginMethod
    public void acknowledgeRecoveryResult(PluginCall call) {
        String checkoutId = requiredString(call, "clientTransactionId");
        if (checkoutId == null) return;
        try {
            JSObject result = new JSObject();
            // expectedCallback is optional and passed as null when absent; cleared reports the
            // store's answer.
            result.put("cleared", callbackStore().acknowledgeResult(checkoutId, call.getString("expectedCallback")));
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Viva recovery records could not be saved.", "APP2APP_RECOVERY_REQUIRED", e);
        }
    }

    @PluginMethod
    public void getLastCallbackResult(PluginCall call) {
        // Reads the stored result through peek; consumeLastCallbackResult is the variant that
        // calls consume.
        resolveCallbackResult(call, callbackStore().peek());
    }

    @PluginMethod
    public void acknowledgeLastCallbackResult(PluginCall call) {
        String clientTransactionId = requiredString(call, "clientTransactionId");
        if (clientTransactionId == null) {
            return;
        }
        JSObject result = new JSObject();
        // cleared reports whether the store acknowledged this clientTransactionId.
        result.put("cleared", callbackStore().acknowledge(clientTransactionId));
        call.resolve(result);
    }

    /**
     * Always resolves. available false means the store returned no URI; otherwise the URI is
     * converted into the usual result payload.
     */
    private void resolveCallbackResult(PluginCall call, Uri callbackUri) {
        if (callbackUri == null) {
            JSObject result = new JSObject();
            result.put("available", false);
            call.resolve(result);
            return;
        }
        JSObject result = new JSObject();
        result.put("available", true);
        result.put("result", toResultPayload(callbackUri));
        call.resolve(result);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Calls super first so the base plugin handles the intent before this method does its own
        // routing.
        super.handleOnNewIntent(intent);
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        // Offline replies are checked before online callbacks and the method returns, so such a
        // reply never reaches the online callback store.
        if (data != null && offlinePayments().isCallback(data)) {
            offlineWorker.execute(() -> {
                try {
                    JSONObject record = offlinePayments().receive(data);
                    // A null record means receive did not take the reply; the intent data is left
                    // untouched.
                    if (record == null) return;
                    String operationId = record.getJSONObject("attempt")
                            .getString("clientOperationId");
                    // The log, intent cleanup and pending-call checks need the main thread, so
                    // they are posted there.
                    mainHandler.post(() -> {
                        Log.i(TAG, "Offline Viva reply saved action=" +
                                safe(data.getQueryParameter("action")));
                        // Cleared only if still identical, which keeps getOfflinePayments from
                        // receiving the same reply a second time.
                        if (data.equals(getActivity().getIntent().getData())) {
                            getActivity().getIntent().setData(null);
                        }
                        PluginCall waiting = getPendingCall();
                        // Resolves only when the reply belongs to the operation the pending call
                        // is waiting for; otherwise the reply stays saved for getOfflinePayments.
                        if (waiting != null && operationId.equals(offlineOperationId)) {
                            resolveOfflineOperation(waiting);
                        }
                    });
                } catch (Exception e) {
                    // Leave the native callback intent in place for recovery.
                    Log.w(TAG, "Offline Viva reply could not be saved; keeping its native intent for recovery");
                }
            });
            return;
        }
        if (!isVivaCallbackUri(data)) {
            return;
        }
        // Sanitized before it is logged or saved, and the sanitized form is what reaches the store
        // and the script.
        Uri callbackUri = VivaCallbackStore.sanitizeCallbackUri(data);

        String callbackAction = safe(callbackUri.getQueryParameter("action"));
        String callbackStatus = safe(callbackUri.getQueryParameter("status"));
        Log.i(TAG, "Received Viva callback action=" + callbackAction + " status=" + callbackStatus + " hasClientTransactionId=" + !TextUtils.isEmpty(callbackUri.getQueryParameter("clientTransactionId")));
        // Saved before any resolution, so the result stays in the store even when no call is
        // pending or the call does not match.
        Uri sanitizedCallbackUri = callbackStore().save(callbackUri);
        PluginCall pendingCall = getPendingCall();
        // A setOnline reply to a demo-environment setOnline call also records upload readiness in
        // the offline store, on the worker thread.
        if (pendingCall != null && "setOnline".equals(pendingCall.getMethodName())
                && ENV_DEMO.equals(readEnvironment(pendingCall))
                && "setOnline".equals(callbackUri.getQueryParameter("action"))) {
            offlineWorker.execute(() -> {
                try {
                    offlinePayments().onlineReply(
                            "success".equals(callbackUri.getQueryParameter("status")));
                } catch (Exception e) {
                    Log.w(TAG, "Offline upload readiness could not be saved");
                }
            });
        }
        // Example: with a pending sale for "A1", a callback carrying clientTransactionId "A1"
        // matches, while "B2" or a missing id does not.
        boolean matchesPendingSale = pendingCall != null
                && !TextUtils.isEmpty(sanitizedCallbackUri.getQueryParameter("clientTransactionId"))
                && sanitizedCallbackUri.getQueryParameter("clientTransactionId")
                    .equals(pendingCall.getString("clientTransactionId"));
        // Offline pending calls are never resolved here. A pending non-sale call accepts any
        // callback, while a pending sale only accepts its own transaction id; everything else
        // stays in the store for recovery.
        if (pendingCall != null && offlineOperationId == null
                && (!"sale".equals(pendingCall.getMethodName()) || matchesPendingSale)) {
            resolveCall(pendingCall, toResultPayload(sanitizedCallbackUri));
        } else if (TextUtils.isEmpty(sanitizedCallbackUri.getQueryParameter("clientTransactionId"))) {
            Log.i(TAG, "Ignoring uncorrelated Viva callback without a pending operation");
        } else {
            Log.i(TAG, "No pending call - callback is available for JS-side recovery");
        }
    }

    /**
     * Synchronized with launchOffline and the offline guards so the busy checks and the
     * registration of the pending call cannot interleave.
     */
    private synchronized void launchViva(PluginCall call, Uri launchUri, String requestedEnvironment) {
        if (getPendingCall() != null || offlineLaunchQueued.get()) {
            call.reject("Another Viva operation is already in progress.", "VIVA_OPERATION_IN_PROGRESS");
            return;
        }
        // A card sale has an extra rule: it cannot start while any offline attempt lacks its
        // result.
        if ("sale".equals(launchUri.getQueryParameter("action"))) {
            try {
                if (offlinePayments().hasUnresolved()) {
                    call.reject("An offline payment is waiting for its result.",
                            "VIVA_OFFLINE_RECOVERY_REQUIRED");
                    return;
                }
            } catch (Exception e) {
                call.reject("Offline payment recovery is unavailable.",
                        "VIVA_OFFLINE_RECOVERY_REQUIRED");
                return;
            }
        }

        boolean explicitEnvironment = hasExplicitEnvironment(call);
        // May return a target with a null package and a reason, which is rejected below.
        LaunchTarget target = resolveLaunchTarget(requestedEnvironment, explicitEnvironment);
        if (target == null || TextUtils.isEmpty(target.targetPackage)) {
            String reason = target == null ? "No Viva package is available on this device." : target.reason;
            call.reject(reason, "APP_NOT_FOUND");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, launchUri);
        intent.setPackage(target.targetPackage);
        // NEW_TASK is needed to start an activity in a separate task; EXCLUDE_FROM_RECENTS keeps
        // that task out of the recent apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Checked before any state is stored, so a missing handler leaves nothing pending.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject("Viva Terminal app is not installed or cannot handle the request.", "APP_NOT_FOUND");
            return;
        }

        try {
            if ("sale".equals(launchUri.getQueryParameter("action"))) {
                // Recorded before the launch, so the checkout context is already in place when a
                // callback arrives.
                callbackStore().rememberCheckoutContext(
                        call.getString("clientTransactionId"),
                        call.getObject("recoveryContext")
                );
            }
            // Stores the URI's clientTransactionId, or null when the action carries none.
            callbackStore().rememberActiveClientTransactionId(launchUri.getQueryParameter("clientTransactionId"));
            // setKeepAlive and saveCall keep the call open after this method returns, until
            // resolveCall or a rejection releases it.
            call.setKeepAlive(true);
            pendingCallId = call.getCallbackId();
            pendingCallRef = call;
            getBridge().saveCall(call);
            getActivity().startActivity(intent);
            Log.i(TAG, "Launching Viva action=" + safe(launchUri.getQueryParameter("action")) + " environment=" + target.effectiveEnvironment + " package=" + target.targetPackage + " hasClientTransactionId=" + !TextUtils.isEmpty(launchUri.getQueryParameter("clientTransactionId")));
            // Scheduled only after the activity started; the launch failure paths below never
            // schedule a fallback.
            scheduleCancelFallback(call);
        } catch (ActivityNotFoundException notFound) {
            // Undoes the pending state set above so later launches are not blocked.
            callbackStore().rememberActiveClientTransactionId(null);
            pendingCallId = null;
            pendingCallRef = null;
            call.reject("Viva Terminal app is not installed.", "APP_NOT_FOUND", notFound);
        } catch (Exception launchFailed) {
            callbackStore().rememberActiveClientTransactionId(null);
            pendingCallId = null;
            pendingCallRef = null;
            call.reject("Failed to launch Viva Terminal app.", "VIVA_LAUNCH_FAILED", launchFailed);
        }
    }

    /**
     * params are read as key/value pairs. An odd trailing key is ignored, and a pair is skipped if
     * either part is empty. Example: ("amount","500","ISV_amount","") adds only amount=500.
     */
    private Uri buildUri(String action, String merchantId, String... params) {
        Uri.Builder builder = Uri.parse(VIVA_URI).buildUpon();
        builder.appendQueryParameter("merchantKey", merchantId);
        builder.appendQueryParameter("appId", getContext().getPackageName());
        builder.appendQueryParameter("action", action);
        builder.appendQueryParameter("callback", callbackUri());
        // index + 1 < params.length stops before a key that has no value after it.
        for (int index = 0; index + 1 < params.length; index += 2) {
            String key = params[index];
            String value = params[index + 1];
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                builder.appendQueryParameter(key, value);
            }
        }
        return builder.build();
    }

    /**
     * Turns a callback URI into the result object the script sees. Absent optional fields are left
     * out, but status, message, action and rawCallbackUri are always present.
     */
    private JSObject toResultPayload(Uri callbackUri) {
        JSObject result = new JSObject();
        // A callback without a status reports "unknown" rather than an empty string.
        result.put("status", safe(callbackUri.getQueryParameter("status"), "unknown"));
        result.put("message", safe(callbackUri.getQueryParameter("message")));
        result.put("action", safe(callbackUri.getQueryParameter("action")));
        putOptional(result, "transactionEventId", callbackUri.getQueryParameter("transactionEventId"));
        putOptional(result, "transactionType", callbackUri.getQueryParameter("transactionType"));
        putOptional(result, "transactionTypeId", callbackUri.getQueryParameter("transactionTypeId"));
        // transactionId falls back to txId, and sourceTerminalId below falls back to tid; if both
        // keys are empty, putOptional leaves the field out.
        putOptional(result, "transactionId", firstNonEmpty(callbackUri, "transactionId", "txId"));
        putOptional(result, "referenceNumber", callbackUri.getQueryParameter("referenceNumber"));
        putOptional(result, "orderCode", callbackUri.getQueryParameter("orderCode"));
        putOptional(result, "clientTransactionId", callbackUri.getQueryParameter("clientTransactionId"));
        putOptional(result, "amount", callbackUri.getQueryParameter("amount"));
        putOptional(result, "tipAmount", callbackUri.getQueryParameter("tipAmount"));
        putOptional(result, "cardType", callbackUri.getQueryParameter("cardType"));
        putOptional(result, "accountNumber", callbackUri.getQueryParameter("accountNumber"));
        putOptional(result, "setOnlineResult", callbackUri.getQueryParameter("setOnlineResult"));
        putOptional(result, "authorisationCode", callbackUri.getQueryParameter("authorisationCode"));
        putOptional(result, "rrn", callbackUri.getQueryParameter("rrn"));
        putOptional(result, "verificationMethod", callbackUri.getQueryParameter("verificationMethod"));
        putOptional(result, "sourceTerminalId", firstNonEmpty(callbackUri, "sourceTerminalId", "tid"));
        putOptional(result, "virtualId", callbackUri.getQueryParameter("virtualId"));
        // The full URI is returned as well, so fields not copied above are still available to the
        // script.
        result.put("rawCallbackUri", callbackUri.toString());
        return result;
    }

    /**
     * Replaces any earlier fallback. After two minutes, an online call that is still pending
     * resolves with status cancelled.
     */
    private void scheduleCancelFallback(PluginCall call) {
        cancelPendingFallback();
        String callbackId = call.getCallbackId();
        pendingCancelFallback = () -> {
            // The callback id ties the fallback to this launch; if another call has become pending
            // since, the fallback does nothing.
            PluginCall activeCall = callbackId.equals(pendingCallId) ? getPendingCall() : null;
            if (activeCall == null) {
                return;
            }
            JSObject cancelledResponse = new JSObject();
            cancelledResponse.put("status", "cancelled");
            cancelledResponse.put("message", "Payment was cancelled or no callback result was returned.");
            resolveCall(activeCall, cancelledResponse);
        };
        mainHandler.postDelayed(pendingCancelFallback, CANCEL_FALLBACK_DELAY_MS);
    }

    /**
     * Safe to call when nothing is scheduled; it also clears the field so a stale Runnable is not
     * removed twice.
     */
    private void cancelPendingFallback() {
        if (pendingCancelFallback != null) {
            mainHandler.removeCallbacks(pendingCancelFallback);
            pendingCancelFallback = null;
        }
    }

    /**
     * Every successful finish goes through here, so the fallback cannot fire afterwards and
     * pendingCallRef is cleared before the call is resolved and released from the bridge.
     */
    private void resolveCall(PluginCall call, JSObject response) {
        cancelPendingFallback();
        pendingCallRef = null;
        call.resolve(response);
        call.release(getBridge());
        // pendingCallId is cleared only when it names this call, so resolving a different call
        // leaves the current pending id intact.
        if (call.getCallbackId().equals(pendingCallId)) {
            pendingCallId = null;
        }
    }

    /**
     * Prefers the in-memory reference; otherwise it asks the bridge for the saved call by id, and
     * returns null when there is no id.
     */
    private PluginCall getPendingCall() {
        if (pendingCallRef != null) {
            return pendingCallRef;
        }
        if (TextUtils.isEmpty(pendingCallId)) {
            return null;
        }
        return getBridge().getSavedCall(pendingCallId);
    }

    /**
     * Trims and lower-cases the value, so " Demo " becomes "demo"; any unknown value such as
     * "staging", and an absent one, becomes "auto".
     */
    private String readEnvironment(PluginCall call) {
        String value = safe(call.getString("environment"), ENV_AUTO).trim().toLowerCase(Locale.ROOT);
        if (ENV_DEMO.equals(value) || ENV_PRODUCTION.equals(value)) {
            return value;
        }
        return ENV_AUTO;
    }

    /**
     * True only when the caller named demo or production; absent, "auto" or unknown values give
     * false.
     */
    private boolean hasExplicitEnvironment(PluginCall call) {
        String value = safe(call.getString("environment")).trim().toLowerCase(Locale.ROOT);
        return ENV_DEMO.equals(value) || ENV_PRODUCTION.equals(value);
    }

    /**
     * Debuggable builds prefer the demo package and release builds prefer production when the
     * environment is auto.
     */
    private String defaultEnvironment() {
        boolean debuggable = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? ENV_DEMO : ENV_PRODUCTION;
    }

    /**
     * Checks first whether the package can handle the base URI, then whether it is installed at
     * all; when both checks fail, the lookup exception is logged and the method returns false.
     */
    private boolean isPackageInstalled(String packageName) {
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse(VIVA_URI));
        probe.setPackage(packageName);
        if (probe.resolveActivity(getContext().getPackageManager()) != null) {
            return true;
        }
        try {
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            Log.i(TAG, "Package not visible/resolvable: " + packageName);
            return false;
        }
    }

    /**
     * Example: a debuggable build with environment auto and only production installed resolves to
     * the production package. An explicit "demo" with no demo app gives a null package and a
     * reason, and never falls back.
     */
    private LaunchTarget resolveLaunchTarget(String requestedEnvironment, boolean explicitEnvironment) {
        String environment = safe(requestedEnvironment, ENV_AUTO).toLowerCase(Locale.ROOT);
        boolean demoInstalled = isPackageInstalled(VIVA_DEMO_PACKAGE);
        boolean productionInstalled = isPackageInstalled(VIVA_PRODUCTION_PACKAGE);

        if (ENV_DEMO.equals(environment)) {
            if (demoInstalled) {
                return new LaunchTarget(VIVA_DEMO_PACKAGE, ENV_DEMO, "");
            }
            if (explicitEnvironment) {
                return new LaunchTarget(null, ENV_DEMO, "Requested Viva demo environment, but demo app is not installed.");
            }
            if (productionInstalled) {
                return new LaunchTarget(VIVA_PRODUCTION_PACKAGE, ENV_PRODUCTION, "");
            }
            return new LaunchTarget(null, ENV_DEMO, "No Viva app package is installed.");
        }

        if (ENV_PRODUCTION.equals(environment)) {
            if (productionInstalled) {
                return new LaunchTarget(VIVA_PRODUCTION_PACKAGE, ENV_PRODUCTION, "");
            }
            if (explicitEnvironment) {
                return new LaunchTarget(null, ENV_PRODUCTION, "Requested Viva production environment, but production app is not installed.");
            }
            if (demoInstalled) {
                return new LaunchTarget(VIVA_DEMO_PACKAGE, ENV_DEMO, "");
            }
            return new LaunchTarget(null, ENV_PRODUCTION, "No Viva app package is installed.");
        }

        // Auto mode tries the build's preferred package first and then the other one.
        String preferredEnvironment = defaultEnvironment();
        if (ENV_DEMO.equals(preferredEnvironment)) {
            if (demoInstalled) {
                return new LaunchTarget(VIVA_DEMO_PACKAGE, ENV_DEMO, "");
            }
            if (productionInstalled) {
                return new LaunchTarget(VIVA_PRODUCTION_PACKAGE, ENV_PRODUCTION, "");
            }
            return new LaunchTarget(null, ENV_DEMO, "No Viva app package is installed.");
        }

        if (productionInstalled) {
            return new LaunchTarget(VIVA_PRODUCTION_PACKAGE, ENV_PRODUCTION, "");
        }
        if (demoInstalled) {
            return new LaunchTarget(VIVA_DEMO_PACKAGE, ENV_DEMO, "");
        }
        return new LaunchTarget(null, ENV_PRODUCTION, "No Viva app package is installed.");
    }

    /**
     * A null targetPackage means no launch is possible and reason explains why;
     * effectiveEnvironment names the package actually chosen.
     */
    private static class LaunchTarget {
        final String targetPackage;
        final String effectiveEnvironment;
        final String reason;

        LaunchTarget(String targetPackage, String effectiveEnvironment, String reason) {
            this.targetPackage = targetPackage;
            this.effectiveEnvironment = effectiveEnvironment;
            this.reason = reason;
        }
    }

    /**
     * Same scheme that isVivaCallbackUri and VivaOfflinePayments use, so the replies the app
     * receives match what was sent out.
     */
    private String callbackUri() {
        return callbackScheme() + "://" + CALLBACK_HOST;
    }

    /**
     * Creates a new store on every call; the plugin holds no store instance of its own.
     */
    private VivaCallbackStore callbackStore() {
        return new VivaCallbackStore(getContext());
    }

    /**
     * Scheme and host are compared case-insensitively; the path and query do not take part in the
     * match.
     */
    private boolean isVivaCallbackUri(Uri callbackUri) {
        if (callbackUri == null) {
            return false;
        }
        return callbackScheme().equalsIgnoreCase(callbackUri.getScheme()) && CALLBACK_HOST.equalsIgnoreCase(callbackUri.getHost());
    }

    /**
     * getIdentifier returns 0 when the resource is absent, which selects the default scheme.
     */
    private String callbackScheme() {
        int schemeId = getContext().getResources().getIdentifier("viva_callback_scheme", "string", getContext().getPackageName());
        if (schemeId == 0) {
            return DEFAULT_CALLBACK_SCHEME;
        }
        return getContext().getString(schemeId);
    }

    /**
     * Skips null and empty values, so the script sees the key missing rather than empty.
     */
    private void putOptional(JSObject response, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            response.put(key, value);
        }
    }

    /**
     * Returns "" instead of null when neither key has a value.
     */
    private String firstNonEmpty(Uri callbackUri, String firstKey, String secondKey) {
        String first = callbackUri.getQueryParameter(firstKey);
        if (!TextUtils.isEmpty(first)) {
            return first;
        }
        String second = callbackUri.getQueryParameter(secondKey);
        return TextUtils.isEmpty(second) ? "" : second;
    }

    /**
     * Rejects the call itself and returns null, so callers only need to return. Example: a missing
     * merchantID is rejected with code VIVA_MISSING_MERCHANTID.
     */
    private String requiredString(PluginCall call, String key) {
        String value = safe(call.getString(key));
        if (value.isEmpty()) {
            call.reject(key + " is required.", "VIVA_MISSING_" + key.toUpperCase());
            return null;
        }
        return value;
    }

    /**
     * Rejects the call with a VIVA_INVALID_ code when the value is missing or not a whole number,
     * e.g. VIVA_INVALID_AMOUNT for amount.
     */
    private Long requiredLong(PluginCall call, String key) {
        Long value = readLong(call, key, null);
        if (value == null) {
            call.reject(key + " is required and must be a number.", "VIVA_INVALID_" + key.toUpperCase());
            return null;
        }
        return value;
    }

    /**
     * Numbers are truncated through longValue, so 12.9 becomes 12. Strings must parse as whole
     * numbers, so "12.5" or "abc" returns the fallback, as do null and any other type.
     */
    private Long readLong(PluginCall call, String key, Long fallback) {
        Object rawValue = call.getData().opt(key);
        if (rawValue == null) {
            return fallback;
        }
        if (rawValue instanceof Number) {
            return ((Number) rawValue).longValue();
        }
        if (rawValue instanceof String) {
            try {
                return Long.parseLong((String) rawValue);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Only null becomes empty; an empty string is returned unchanged.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Maps null to "", which buildUri then skips.
     */
    private String asString(Long value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Unlike the one-argument form, an empty string also takes the fallback.
     */
    private String safe(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }
}
