/*
 * Bridges Capacitor plugin calls to the Tap to Pay SDK. Login initializes the SDK with an
 * access-token provider, checkout runs one card payment while holding a payment-service lease, and
 * logout and recover tear the session down. Login, logout and checkout all go through exclusive,
 * which launches on a main-thread scope and takes one Mutex, so an overlapping call is rejected as
 * busy rather than queued. Shared volatile flags link the steps: a payment with an uncertain
 * result sets requiresCleanup, which blocks further checkouts until login or recover clears the
 * session. Host pause and resume hooks complete a deferred that lets a waiting checkout stop when
 * the payment UI closes.
 */
package io.qualezo.sunmi.sumup

import android.content.Context
import android.nfc.NfcAdapter
import android.os.Build
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.fenvevo.taptopay.TapToPay
import com.fenvevo.taptopay.TapToPayApiProvider
import com.fenvevo.taptopay.auth.AuthTokenProvider
import com.fenvevo.taptopay.payment.domain.model.api.ApiCurrencyCode
import com.fenvevo.taptopay.payment.domain.model.api.PaymentEvent
import com.fenvevo.taptopay.payment.domain.model.api.PaymentOutput
import com.fenvevo.taptopay.payment.domain.model.api.ReceiptConfiguration
import java.util.concurrent.CompletableFuture
import java.util.function.BiConsumer
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex

internal object SumUpTapToPay {
    /**
     * Upper bound for one processPayment run in collectPayment; exceeding it throws a timeout,
     * which is caught there and turned into a "pending" outcome with requiresCleanup set.
     */
    internal const val PAYMENT_LIFETIME_MS = 600_000L
    /**
     * After the host reports the payment UI closed, the SDK gets this long to deliver its result
     * before the outcome is reported as "pending" with uiClosed.
     */
    internal const val UI_CLOSED_RESULT_GRACE_MS = 6_000L
    /**
     * SupervisorJob keeps a failed launched operation from cancelling the scope and later
     * operations; Main.immediate starts work at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val operation = Mutex()
    @Volatile private var initialized = false
    /**
     * True while SDK state may be half set up or a payment ended uncertainly; login then tears
     * down first, checkout refuses, and recover forces it on so teardown runs.
     */
    @Volatile private var requiresCleanup = false
    @Volatile private var token: String? = null
    @Volatile private var merchant: String? = null
    internal var affiliateKey: String? = null
    private var currency: String? = null
    private var sdk: TapToPay? = null
    /**
     * Set when a checkout starts and cleared when its operation ends, unless requiresCleanup is
     * set, so an uncertain payment's id survives for recover to match against.
     */
    @Volatile private var activeCheckoutId: String? = null
    @Volatile internal var lastPaymentEvent: String? = null
    @Volatile private var recovering = false
    /**
     * Non-null only while collectPayment waits for a result; the host hooks complete it.
     */
    @Volatile private var uiClosedSignal: CompletableDeferred<Unit>? = null
    /**
     * Job of the operation holding the mutex, so recover can cancel it.
     */
    private var operationJob: Job? = null
    @Volatile private var hostPausedDuringPayment = false

    // Host lifecycle hooks: a pause followed by a resume while a payment runs signals that the
    // payment UI was closed.
    @JvmStatic
    fun onHostPaused() {
        // A pause counts only while a payment is waiting, so pauses outside checkout are ignored.
        if (uiClosedSignal != null) hostPausedDuringPayment = true
    }

    @JvmStatic
    fun onHostResumed() {
        // A resume without a recorded pause is ignored, so only a pause then resume during a
        // payment ends the wait.
        if (!hostPausedDuringPayment) return
        hostPausedDuringPayment = false
        uiClosedSignal?.complete(Unit)
    }

    private fun deviceSupported(): Boolean =
        SumUpTapToPayDevices.supportsManufacturer(Build.MANUFACTURER)

    @JvmStatic
    fun capabilities(context: Context): JSObject = JSObject().apply {
        // Needs both a listed manufacturer and NFC hardware; NFC may still be switched off.
        put("supported", deviceSupported() && NfcAdapter.getDefaultAdapter(context) != null)
        put("productName", "Tap to Pay on Android")
        // Also busy when an uncertain payment still needs cleanup, even though the mutex is free.
        put("operationInProgress", operation.isLocked || recovering || (requiresCleanup && activeCheckoutId != null))
        put("activeCheckoutId", activeCheckoutId)
        put("lastPaymentEvent", lastPaymentEvent)
        put("savedResultAvailable", true)
    }

    @JvmStatic
    fun availability(context: Context, call: PluginCall) {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        call.resolve(JSObject().apply {
            put("available", deviceSupported() && nfcAdapter != null)
            // Activated only after a successful init with no pending cleanup and NFC switched on.
            put("activated", initialized && !requiresCleanup && nfcAdapter?.isEnabled == true)
        })
    }

    @JvmStatic
    fun login(context: Context, call: PluginCall) = exclusive(call) {
        // A missing or blank value makes requireNotNull throw IllegalArgumentException, which
        // runExclusive turns into a rejection.
        val requestedToken = requireNotNull(call.getString("accessToken")?.takeIf { it.isNotBlank() })
        val requestedMerchant = requireNotNull(call.getString("merchantCode")?.takeIf { it.isNotBlank() })
        val requestedAffiliateKey = requireNotNull(call.getString("affiliateKey")?.takeIf { it.isNotBlank() })
        // Only "EUR" passes; any other currency is rejected the same way.
        val requestedCurrency = requireNotNull(call.getString("currency")?.takeIf { it == "EUR" })
        if (!deviceSupported()) {
            call.reject(
                "Tap to Pay is not supported on this POS terminal.",
                "SUMUP_TAP_TO_PAY_UNSUPPORTED_DEVICE"
            )
            return@exclusive
        }
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        if (nfcAdapter == null || !nfcAdapter.isEnabled) {
            call.reject("Enable NFC on this Android device before setting up Tap to Pay.", "SUMUP_NFC_DISABLED")
            return@exclusive
        }
        // The SDK instance is created once and kept across logins; clearSession tears it down but
        // does not drop it.
        val currentSdk = sdk ?: TapToPayApiProvider.provide(context.applicationContext).also { sdk = it }
        // Leftover state from a failed init or uncertain payment is torn down before a new session
        // starts.
        if (requiresCleanup) clearSession()
        // Switching merchant while initialized requires a fresh session.
        if (initialized && merchant != requestedMerchant) clearSession()
        // Set before init because the provider reads the field on each request; a repeat login for
        // the same merchant only swaps the token without re-initializing.
        token = requestedToken
        if (!initialized) {
            // Set before init so that a failure or cancellation mid-init leaves the session marked
            // for teardown.
            requiresCleanup = true
            try {
                currentSdk.init(object : AuthTokenProvider {
                    override fun getAccessToken(): String = token.orEmpty()
                }).getOrThrow()
                initialized = true
                requiresCleanup = false
            } catch (error: Exception) {
                // On init failure the token is dropped and a teardown is attempted; the original
                // error is rethrown so the caller gets a rejection.
                token = null
                try {
                    clearSession()
                } catch (_: Exception) {
                    // Best-effort teardown after an initialization failure.
                }
                throw error
            }
        }
        merchant = requestedMerchant
        affiliateKey = requestedAffiliateKey
        currency = requestedCurrency
        call.resolve(JSObject().apply {
            put("platform", "android")
            put("sdkAvailable", true)
            put("appIdentifier", context.packageName)
            put("isLoggedIn", true)
            put("merchantCode", merchant)
            put("currency", currency)
            put("tapToPay", capabilities(context))
        })
    }

    @JvmStatic
    fun logout(call: PluginCall, onSuccess: Runnable) = exclusive(call) {
        clearSession()
        // Runs only after teardown succeeded; if clearSession throws, the call is rejected and
        // this is skipped.
        onSuccess.run()
    }

    /**
     * Tears down the SDK only when something was set up, with a 15-second limit; if teardown fails
     * or times out, the exception propagates before any field is reset.
     */
    private suspend fun clearSession() {
        if (initialized || requiresCleanup) {
            withTimeout(15_000) { clearSessionRequest() }
        }
        requiresCleanup = false
        activeCheckoutId = null
        initialized = false
        token = null
        merchant = null
        affiliateKey = null
        currency = null
    }

    // Tears down the SDK if one exists; a failed teardown is rethrown, otherwise its `Result` is returned.
    private suspend fun clearSessionRequest(): Result<Unit>? = sdk?.tearDown()?.onFailure { throw it }

    @JvmStatic
    fun recover(call: PluginCall) {
        scope.launch {
            val checkoutId = call.getString("checkoutId")
            // Recovery applies only to the checkout id still held as active, and only one recovery
            // runs at a time.
            if (recovering || checkoutId.isNullOrBlank() || activeCheckoutId != checkoutId) {
                call.reject("The native payment changed. Check its status again.", "SUMUP_RECOVERY_CHANGED")
                return@launch
            }
            recovering = true
            // Forces clearSession to call teardown even when the SDK never finished initializing.
            requiresCleanup = true
            try {
                // Cancels the running operation and waits for it within 10 seconds; its finally
                // block releases the mutex and keeps activeCheckoutId because requiresCleanup is
                // set.
                withTimeout(10_000) { recoverRequest() }
                clearSession()
                call.resolve()
            } catch (_: Exception) {
                call.reject("SumUp could not reset its session. Reopen Tillora to reconnect.", "SUMUP_RECOVERY_FAILED")
            } finally {
                recovering = false
            }
        }
    }

    private suspend fun recoverRequest(): Unit? {
      // Without a running operation nothing is cancelled and recovery goes straight to teardown.
      val job = operationJob ?: return null
      job.cancelAndJoin()
      return Unit
    }

    @JvmStatic
    fun checkout(context: Context, call: PluginCall) = exclusive(call) {
        // Reset so capabilities never reports an event from a previous payment.
        lastPaymentEvent = null
        val currentSdk = sdk ?: error("Required value was null.")
        // Refuses to start while a previous uncertain payment still needs cleanup.
        check(initialized && !requiresCleanup && token != null)
        require(call.getString("currency") == currency)
        require(call.getBoolean("tipOnCardReader", false) != true)
        val reference = requireNotNull(call.getString("foreignTransactionId")?.takeIf { it.isNotBlank() })
        // Recorded before validation; if validation fails, runExclusive's finally clears it again
        // because requiresCleanup is false here.
        activeCheckoutId = reference
        val amount = SumUpTapToPayAmounts.minorUnits(call.getDouble("amount"))
        val tipAmount = call.getDouble("tipAmount")?.let(SumUpTapToPayAmounts::minorUnits)
        // Tip must lie between zero and the amount inclusive; for amount 1000 a tip of 1000 passes
        // and 1001 is rejected.
        require(amount > 0 && (tipAmount == null || tipAmount in 0..amount))
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        check(nfcAdapter != null && nfcAdapter.isEnabled)
        // Keep the payment service running for the whole payment and wait until it reports ready.
        var lease: SumUpPaymentService.Lease? = null
        try {
            // A failed or slow service start (over 5 seconds) means no payment began, so the
            // result is a saved and resolved "fail" rather than a rejection.
            val payment = try {
                SumUpPaymentService.start(context).also {
                    lease = it
                    withTimeout(5_000) { awaitServiceSignal(it.ready) }
                }
            } catch (_: Exception) {
                Log.w("TilloraSumUpTapToPay", "paymentServiceStartFailed")
                val outcome = outcome("fail", reference, null).apply {
                    put("message", "Couldn't start Tap to Pay. Please try again.")
                }
                saveResult(context, reference, outcome)
                call.resolve(outcome)
                return@exclusive
            }
            collectPayment(context, call, currentSdk, reference, amount, tipAmount, payment)
        } finally {
            // The lease is always released, whether collection returned, threw or was cancelled.
            lease?.close()
        }
    }

    private suspend fun collectPayment(
        context: Context,
        call: PluginCall,
        currentSdk: TapToPay,
        reference: String,
        amount: Long,
        tipAmount: Long?,
        payment: SumUpPaymentService.Lease
    ) {
        // Captured from TransactionSuccessful so later failure, cancel or UI-close outcomes still
        // carry the approved card data.
        var approvedOutput: PaymentOutput? = null
        val closedByUser = CompletableDeferred<Unit>().also {
            // Clears any pause recorded before this payment so only a pause during it counts.
            hostPausedDuringPayment = false
            uiClosedSignal = it
        }
        val outcome = try {
            // Resolves to null when the payment UI closed without the SDK reporting a result.
            val event = coroutineScope {
                withTimeout(PAYMENT_LIFETIME_MS) {
                    val result = async {
                        currentSdk.processPayment(
                            amount = amount,
                            currency = ApiCurrencyCode.EUR,
                            title = "Tillora",
                            tipAmount = tipAmount,
                            foreignTransactionId = reference,
                            receiptConfiguration = ReceiptConfiguration(
                                askForEmailOnCardReader = false,
                                askForSmsOnCardReader = false
                            ),
                            appSwitchConfiguration = null,
                            statusChannelListener = { event ->
                                val redactedEvent = event::class.java.simpleName
                                    .ifBlank { "PaymentEvent" }
                                lastPaymentEvent = redactedEvent
                                when (event) {
                                    is PaymentEvent.WaitingForOnDeviceAuth -> {
                                        // Mirrors the SDK's on-device authentication state in the
                                        // service's modal.
                                        payment.updateModal(amount, tipAmount ?: 0L, event.uiState)
                                    }
                                    is PaymentEvent.TransactionSuccessful -> {
                                        approvedOutput = event.paymentOutput
                                        payment.completeWithEvent(redactedEvent)
                                    }
                                    is PaymentEvent.TransactionFailed,
                                    is PaymentEvent.TransactionCanceled,
                                    is PaymentEvent.TransactionProcessed,
                                    is PaymentEvent.TransactionResultUnknown -> {
                                        payment.completeWithEvent(redactedEvent)
                                    }
                                    else -> Unit
                                }
                            }
                        )
                    }
                    try {
                        // Takes whichever finishes first: the SDK result, or the UI-closed signal
                        // followed by up to the grace period for that result, yielding null if
                        // none arrives.
                        select<PaymentEvent?> {
                            result.onAwait { it }
                            closedByUser.onAwait {
                                withTimeoutOrNull(UI_CLOSED_RESULT_GRACE_MS) { result.await() }
                            }
                        }
                    } finally {
                        // Stops processPayment once a result is chosen, so the SDK call does not
                        // outlive the UI-closed branch or the timeout.
                        result.cancel()
                    }
                }
            }
            when (event) {
                null -> {
                    Log.i("TilloraSumUpTapToPay", "uiClosedWithoutResult lastEvent=$lastPaymentEvent")
                    // The SDK gave no final word, so the session must be torn down before the next
                    // payment.
                    requiresCleanup = true
                    outcome("pending", reference, approvedOutput).apply {
                        put("uiClosed", true)
                        put("lastPaymentEvent", lastPaymentEvent)
                    }
                }
                is PaymentEvent.PaymentFlowClosedSuccessfully ->
                    outcome("success", reference, event.paymentOutput)
                is PaymentEvent.TransactionFailed ->
                    outcome(
                        if (event.paymentOutput == null && approvedOutput == null) "fail" else "pending",
                        reference,
                        event.paymentOutput ?: approvedOutput
                    )
                is PaymentEvent.TransactionCanceled -> {
                    outcome(
                        if (event.paymentOutput == null && approvedOutput == null) "cancelled" else "pending",
                        reference,
                        event.paymentOutput ?: approvedOutput
                    ).apply { put("message", "Payment cancelled by customer") }
                }
                is PaymentEvent.TransactionResultUnknown ->
                    outcome("pending", reference, event.paymentOutput)
                else -> outcome("pending", reference, approvedOutput)
            }
        } catch (_: Exception) {
            // Timeouts and SDK errors end up here; the payment state is unknown, so it is reported
            // as "pending" and cleanup is required.
            requiresCleanup = true
            outcome("pending", reference, approvedOutput)
        } finally {
            uiClosedSignal = null
            hostPausedDuringPayment = false
        }
        // A seen approval is saved as "success" even when the caller gets another status; for
        // example an approval followed by a closed UI resolves "pending" but stores "success".
        val persistedOutcome = approvedOutput?.let { output -> outcome("success", reference, output) } ?: outcome
        saveResult(context, reference, persistedOutcome)
        call.resolve(outcome)
    }

    private suspend fun awaitServiceSignal(signal: CompletableFuture<Void>) {
        // Bridges a CompletableFuture to a suspend call; a failed future rethrows its error in the
        // waiting coroutine.
        suspendCancellableCoroutine<Unit> { continuation ->
            signal.whenComplete { _, error ->
                if (error == null) continuation.resume(Unit) else continuation.resumeWithException(error)
            }
        }
    }

    // Suspends until the lease's `ready` signal completes.
    private suspend fun awaitReadyLease(lease: SumUpPaymentService.Lease) {
        awaitServiceSignal(lease.ready)
    }

    // Suspends until the lease's `lost` signal completes, then fails.
    internal suspend fun watchServiceLost(lease: SumUpPaymentService.Lease): Nothing {
        awaitServiceSignal(lease.lost)
        throw IllegalStateException("Payment service stopped")
    }

    internal fun saveResult(context: Context, reference: String, result: JSObject) {
        try {
            // A storage failure is only logged, so the caller still receives the outcome.
            SumUpTapToPayResultStore.save(context, reference, result)
        } catch (_: Exception) {
            Log.w("TilloraSumUpTapToPay", "resultPersistenceFailed")
        }
    }

    /**
     * Card and transaction fields are added only when a payment output exists; otherwise the
     * object holds just status and foreignTransactionId.
     */
    internal fun outcome(status: String, reference: String, paymentOutput: PaymentOutput?): JSObject =
        JSObject().apply {
            put("status", status)
            put("foreignTransactionId", reference)
            if (paymentOutput != null) {
                put("transactionCode", paymentOutput.txCode)
                put("transactionId", paymentOutput.serverTransactionId)
                put("cardType", paymentOutput.cardType)
                put("cardLast4", paymentOutput.lastFour)
            }
        }

    private fun exclusive(call: PluginCall, action: suspend () -> Unit) {
        // Each operation runs in its own coroutine on the shared scope; the plugin call returns
        // before the work ends.
        scope.launch { call.runExclusive(operation, action) }
    }

    private suspend fun PluginCall.runExclusive(mutex: Mutex, action: suspend () -> Unit) {
      // Never waits for the lock: a second operation, or any operation during recovery, is
      // rejected at once.
      if (recovering || !mutex.tryLock()) {
        reject("A SumUp Tap to Pay operation is already in progress on this device.", "SUMUP_TAP_TO_PAY_BUSY")
        return
      }
      // Stored so recoverRequest can cancel this coroutine.
      operationJob = coroutineContext[Job]
      try {
        try {
          action()
        } catch (error: Exception) {
          // The error code ends with the exception's simple class name, for example
          // SUMUP_TAP_TO_PAY_IllegalArgumentException for a missing login field.
          reject(
              "SumUp Tap to Pay could not complete the operation. Check the account, NFC and device security settings.",
              "SUMUP_TAP_TO_PAY_" + error.javaClass.simpleName
          )
        }
      } finally {
        // Keeps the checkout id while cleanup is pending so recover can still match it.
        if (!requiresCleanup) activeCheckoutId = null
        operationJob = null
        mutex.unlock()
      }
    }

    private class BiConsumerAdapter<T, U>(private val function: (T, U) -> Unit) : BiConsumer<T, U> {
      override fun accept(t: T, u: U) = function(t, u)
    }

    // Completion callback of a service signal: resumes the awaiting coroutine with `Unit`, or with
    // the failure the signal completed with.
    internal class ServiceSignalResumer(private val continuation: CancellableContinuation<Unit>) :
        Function2<Void?, Throwable?, Unit> {
        override fun invoke(value: Void?, error: Throwable?) {
            if (error == null) {
                continuation.resumeWith(Result.success(Unit))
            } else {
                continuation.resumeWith(Result.failure(error))
            }
        }
    }

    private class LoginTokenProvider : AuthTokenProvider {
      override fun getAccessToken(): String = SumUpTapToPay.token ?: error("Required value was null.")
    }

}
