// Stand-in for the card reader SDK's entry point (payment SDK, not served). It keeps the login
// token it was given and the offline session counts. Login, card reader and checkout pages are
// started for a result on the caller's activity as ReaderScreenActivity, which answers them; the
// offline calls answer their callbacks later, on the main thread, as the SDK does.
package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.contract.offline.OfflineSessionState;
import com.fenvevo.contract.offline.OfflineUploadFailureReasons;
import com.fenvevo.merchant.reader.models.Merchant;
import com.fenvevo.merchant.reader.models.SavedCardReaderDetailsResult;
import com.fenvevo.merchant.reader.offline.callbacks.OfflineSessionCallback;
import com.fenvevo.merchant.reader.offline.callbacks.SecurityPatchUpdateCallback;
import com.fenvevo.merchant.reader.offline.callbacks.UploadOfflineTransactionsStatusListener;
import com.fenvevo.merchant.reader.offline.session.domain.contracts.StartOfflineSessionCallback;
import com.fenvevo.merchant.reader.offline.session.domain.contracts.StopOfflineSessionCallback;
import com.fenvevo.merchant.reader.offline.session.domain.model.OfflineOperationResult;
import com.fenvevo.standin.PaymentStandIn;

import java.math.BigDecimal;

public final class SumUpAPI {
    /** How long an offline session lasts in this stand-in. */
    static final long OFFLINE_SESSION_LIFETIME_MS = 24 * 60 * 60 * 1000L;

    static String accessToken;
    /** Start of the running offline session, or null when none runs. */
    static Long offlineSessionStartedAt;
    static boolean offlineUploadPending;
    static int offlineApprovedCount;
    static int offlineFailedCount;
    static BigDecimal offlineApprovedAmount = BigDecimal.ZERO;

    private SumUpAPI() {}

    public static synchronized boolean isLoggedIn() {
        return accessToken != null;
    }

    public static synchronized void logout() {
        accessToken = null;
    }

    /** The stand-in knows no merchant account behind the token. */
    public static Merchant getCurrentMerchant() {
        return null;
    }

    public static boolean isCardReaderConnected() {
        return PaymentStandIn.readerSerialNumber() != null;
    }

    /** The stand-in reader has no tip screen. */
    public static boolean isTipOnCardReaderAvailable() {
        return false;
    }

    public static SavedCardReaderDetailsResult getSavedCardReaderDetails() {
        String serialNumber = PaymentStandIn.readerSerialNumber();
        if (serialNumber == null) {
            return new SavedCardReaderDetailsResult.NoSavedCardReader();
        }
        return new SavedCardReaderDetailsResult.SavedCardReaderDetails(
                serialNumber, PaymentStandIn.readerType(), PaymentStandIn.readerBatteryPercentage());
    }

    /** Waking the reader needs nothing in the stand-in. */
    public static void prepareForCheckout() {
    }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        activity.startActivityForResult(ReaderScreenActivity.intent(activity, ReaderScreenActivity.SCREEN_LOGIN)
                .putExtra("affiliateKey", login.affiliateKey)
                .putExtra("accessToken", login.accessToken), requestCode);
    }

    public static void openCardReaderPage(Activity activity, int requestCode) {
        activity.startActivityForResult(
                ReaderScreenActivity.intent(activity, ReaderScreenActivity.SCREEN_CARD_READER), requestCode);
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Intent intent = ReaderScreenActivity.intent(activity, ReaderScreenActivity.SCREEN_CHECKOUT)
                .putExtra("total", payment.total == null ? null : payment.total.toPlainString())
                .putExtra("currency", payment.currency == null ? null : payment.currency.name())
                .putExtra("foreignTransactionId", payment.foreignTransactionId);
        if (payment.tip != null) {
            intent.putExtra("tip", payment.tip.toPlainString());
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void updateOfflineSecurityPatch(SecurityPatchUpdateCallback callback) {
        answer(() -> {
            if (isLoggedIn()) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        });
    }

    public static void fetchCurrentOfflineSession(OfflineSessionCallback callback) {
        answer(() -> {
            if (offlineSessionStartedAt != null) {
                callback.onSessionInfoReceived(new OfflineSessionState.ActiveSession(offlineSessionData()));
            } else if (offlineUploadPending) {
                callback.onSessionInfoReceived(new OfflineSessionState.PendingUpload(offlineSessionData()));
            } else {
                callback.onSessionInfoReceived(new OfflineSessionState.NoActiveSession());
            }
        });
    }

    public static void startOfflineSession(StartOfflineSessionCallback callback) {
        answer(() -> {
            if (!isLoggedIn()) {
                callback.onResult(new OfflineOperationResult.StartOfflineSessionResult.UserLoggedOut());
            } else if (offlineSessionStartedAt != null) {
                callback.onResult(new OfflineOperationResult.StartOfflineSessionResult.SessionInProgress());
            } else if (offlineUploadPending) {
                callback.onResult(new OfflineOperationResult.StartOfflineSessionResult.TransactionsPresent());
            } else {
                offlineSessionStartedAt = System.currentTimeMillis();
                offlineApprovedCount = 0;
                offlineFailedCount = 0;
                offlineApprovedAmount = BigDecimal.ZERO;
                callback.onResult(new OfflineOperationResult.StartOfflineSessionResult.Success());
            }
        });
    }

    public static void stopOfflineSession(StopOfflineSessionCallback callback) {
        answer(() -> {
            if (!isLoggedIn()) {
                callback.onResult(new OfflineOperationResult.StopOfflineSessionResult.UserLoggedOut());
            } else if (offlineSessionStartedAt == null) {
                callback.onResult(new OfflineOperationResult.StopOfflineSessionResult.NoActiveSession());
            } else {
                offlineSessionStartedAt = null;
                // Approved offline payments wait for their upload.
                offlineUploadPending = offlineApprovedCount > 0;
                callback.onResult(new OfflineOperationResult.StopOfflineSessionResult.Success());
            }
        });
    }

    public static void uploadOfflineTransactions(UploadOfflineTransactionsStatusListener listener) {
        answer(() -> {
            if (!isLoggedIn()) {
                listener.onUploadFailure(new OfflineUploadFailureReasons.UserNotLoggedIn());
            } else if (!offlineUploadPending) {
                listener.onUploadFailure(new OfflineUploadFailureReasons.NoOfflineTransactions());
            } else {
                offlineUploadPending = false;
                listener.onUploadSuccess();
            }
        });
    }

    /** Runs an offline call's answer on the main thread, after the call has returned. */
    private static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (SumUpAPI.class) {
                answer.run();
            }
        });
    }

    private static OfflineSessionState.SessionData offlineSessionData() {
        long remaining = offlineSessionStartedAt == null
                ? 0L
                : Math.max(0L, offlineSessionStartedAt + OFFLINE_SESSION_LIFETIME_MS - System.currentTimeMillis());
        return new OfflineSessionState.SessionData(remaining, offlineApprovedCount, offlineFailedCount, offlineApprovedAmount);
    }
}
