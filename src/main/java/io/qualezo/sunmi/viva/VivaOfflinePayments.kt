package io.qualezo.sunmi.viva

import android.content.Context
import android.net.Uri
import android.provider.Settings
import android.webkit.CookieManager
import io.qualezo.payments.OfflineApp2App
import io.qualezo.payments.OfflineApp2AppCapabilityStore
import io.qualezo.payments.OfflineApp2AppJournal
import io.qualezo.payments.OfflineApp2AppRefusal
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class VivaOfflinePayments(
    private val context: Context,
    private val origin: String,
    private val scheme: String,
) {
    /**
     * Pairs the URI to start the payment app with the journal record it acts on, so the caller can
     * show the record's state while the app runs.
     */
    data class Launch(val uri: Uri, val record: JSONObject)

    /**
     * Every read or write of the grant and the journal in this class goes through this one store
     * instance.
     */
    private val store = OfflineApp2AppCapabilityStore(context)

    /**
     * A new Scope is built on each call, and checkNotNull throws IllegalStateException when the
     * device returns no ANDROID_ID, so every public method that scopes data fails early in that
     * case.
     */
    private fun scope(restaurant: String, user: String) = OfflineApp2App.Scope(
        origin.trimEnd(*charArrayOf()),
        restaurant,
        user,
        checkNotNull(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)),
    )

    fun status(restaurant: String, user: String, terminal: String?): JSONObject =
        if (terminal.isNullOrBlank()) {
            /**
             * A missing or blank terminal is answered without touching the store, so callers get
             * the same unavailable shape as a store status.
             */
            JSONObject().put("available", false).put("reason", "reader_not_prepared")
        } else {
            store.status(scope(restaurant, user), System.currentTimeMillis())
        }

    // Reuses a grant that is not yet valid or still valid for more than an hour;
    // otherwise requests a new capability from the server.
    fun provision(restaurant: String, user: String, terminal: String?): JSONObject {
        if (terminal.isNullOrBlank()) return status(restaurant, user, terminal)
        val scope = scope(restaurant, user)
        val status = store.status(scope, System.currentTimeMillis())
        if (status.optString("reason") == "not_yet_valid") return status
        // Example: expiresAt 90 minutes ahead gives 5,400,000 ms, which is above 3,600,000, so the
        // stored grant is returned; at 30 minutes ahead a new capability is requested.
        if (status.optBoolean("available") && Instant.parse(status.getString("expiresAt")).toEpochMilli() - System.currentTimeMillis() > 60 * 60 * 1000L) {
            return status
        }
        val connection = URL("${scope.origin}/api/viva/readers/viva-app2app/offline-capability").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // Redirects are not followed, so a 3xx answer fails the 200 check below instead of
            // carrying the cookie to another host.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Session cookies come from the WebView's CookieManager, so this works only once the
            // user is signed in to the origin in the app's web view.
            connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(scope.origin) ?: "")
            connection.setRequestProperty("Origin", scope.origin)
            val body = JSONObject()
                .put("installationId", scope.installationId)
                .put("surface", "android")
                .toString()
            connection.outputStream.use { it.write(body.toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Offline setup is unavailable")
            val raw = readLimited(connection)
            check(raw.size <= MAX_PROVISION_RESPONSE_BYTES) { "Invalid offline setup response" }
            val response = JSONObject(raw.toString(Charsets.UTF_8))
            if (!response.optBoolean("success")) error("Offline setup is unavailable")
            // Only a 200 reply whose JSON has success true and a capability object reaches the
            // store; any other reply throws instead.
            return store.provision(scope, response.getJSONObject("capability"), System.currentTimeMillis())
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads the whole response body but throws as soon as it would pass
     * MAX_PROVISION_RESPONSE_BYTES, so an oversized body is never fully buffered.
     */
    private fun readLimited(connection: HttpURLConnection): ByteArray {
        connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) return output.toByteArray()
                // Example: with 65,000 bytes already buffered, a further 4096-byte read gives
                // 69,096, which is above 65,536, so an IllegalStateException is thrown.
                check(output.size() + read <= MAX_PROVISION_RESPONSE_BYTES) { "Invalid response size" }
                output.write(buffer, 0, read)
            }
        }
    }

    // Applies a final settlement state reported by the server; a requires_review state is never overwritten.
    fun refreshSettlement(restaurant: String, user: String, operation: String): JSONObject {
        val scope = scope(restaurant, user)
        // A missing operation throws here, and a record from another scope fails the next check,
        // both before any network request.
        val current = checkNotNull(current(operation))
        check(OfflineApp2AppJournal.belongs(current, scope)) { "Payment belongs to another account" }
        val query = Uri.parse("${scope.origin}/api/offline-pos/viva-local-replay").buildUpon()
            .appendQueryParameter("clientOperationId", operation)
            .appendQueryParameter("deviceId", scope.installationId)
            .build()
        val connection = URL(query.toString()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(scope.origin) ?: "")
            connection.setRequestProperty("Cache-Control", "no-store")
            // A non-200 reply returns the snapshot read before the request, leaving the journal
            // untouched.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return payload(current)
            val response = JSONObject(readLimited(connection).toString(Charsets.UTF_8))
            val state = response.optString("providerSettlementState")
            // All three conditions must hold: for example success true, state "settled" and
            // canonicalOrderId 42 are applied, while a reply without canonicalOrderId gives
            // optLong 0 and is ignored.
            if (response.optBoolean("success") &&
                state in setOf("settled", "failed", "requires_review") &&
                response.optLong("canonicalOrderId") > 0
            ) {
                return store.mutateJournal { journal ->
                    val record = journal.getJSONObject(operation)
                    val attempt = record.getJSONObject("attempt")
                    val now = System.currentTimeMillis()
                    if (attempt.optString("providerSettlementState") != "requires_review") {
                        attempt.put("providerSettlementState", state)
                        OfflineApp2AppJournal.changed(attempt, now)
                    }
                    payload(record)
                } as JSONObject
            }
            return payload(current)
        } finally {
            connection.disconnect()
        }
    }

    fun clearGrant() = store.clear()

    /**
     * Returns payloads only for records that belong to this scope.
     */
    fun state(restaurant: String, user: String): JSONArray =
        OfflineApp2AppJournal.payloads(store.readJournal(), scope(restaurant, user))

    /**
     * Unlike state, this checks every record in the journal whatever its restaurant or user.
     */
    fun hasUnresolved(): Boolean =
        OfflineApp2AppJournal.records(store.readJournal()).any { OfflineApp2AppJournal.unresolved(it) }

    // Records a new attempt in the journal before any Viva launch.
    fun prepare(
        restaurant: String,
        user: String,
        cart: String,
        amount: Long,
        source: JSONObject,
        terminal: String?,
    ): JSONObject {
        // The refusal is thrown before the grant or journal is read, so no record exists for an
        // attempt without a terminal.
        if (terminal.isNullOrBlank()) throw OfflineApp2AppRefusal(OfflineApp2AppRefusal.Reason.TERMINAL_UNKNOWN)
        val scope = scope(restaurant, user)
        val now = System.currentTimeMillis()
        // The grant is fetched before the journal is touched, so whatever store.require does when
        // no grant applies happens before any record is created.
        val capability = store.require(scope, now)
        // The terminal is stored on the record so recover can later query transaction details on
        // that same terminal.
        return store.mutateJournal { journal ->
            OfflineApp2AppJournal.create(journal, scope, capability, cart, amount, source, now)
                .put("sourceTerminalId", terminal)
        } as JSONObject
    }

    // Builds the Viva sale launch for a prepared attempt.
    fun launchPrepared(restaurant: String, user: String, operation: String): Launch {
        val scope = scope(restaurant, user)
        val now = System.currentTimeMillis()
        val capability = store.require(scope, now)
        return store.mutateJournal { journal ->
            val record = journal.getJSONObject(operation)
            check(OfflineApp2AppJournal.belongs(record, scope)) { "Payment belongs to another account" }
            val attempt = record.getJSONObject("attempt")
            // Stops an attempt prepared under an older grant from launching after provision has
            // stored a different capability.
            check(attempt.getString("capabilityId") == capability.getString("capabilityId")) {
                "Offline setup changed before launch"
            }
            val parameters = OfflineApp2App.saleParameters(
                capability, scope, attempt.getString("sessionId"), attempt.getLong("amountCents"), now,
            )
            // The sale is marked started in the same mutation that builds the launch, so the
            // journal shows the attempt in flight before the app is opened.
            OfflineApp2AppJournal.startSale(record, now)
            val builder = Uri.parse("vivapayclient://pay/v1").buildUpon()
                .appendQueryParameter("action", "sale")
                .appendQueryParameter("appId", context.packageName)
                .appendQueryParameter("callback", callback(record, false))
            // The sale parameters are appended after action, appId and callback, and
            // appendQueryParameter adds rather than replaces, so a repeated key would appear
            // twice.
            for ((key, value) in parameters) {
                builder.appendQueryParameter(key, value)
            }
            Launch(builder.build(), record)
        } as Launch
    }

    fun cancelPrepared(restaurant: String, user: String, operation: String): JSONObject = store.mutateJournal { journal ->
        val record = journal.getJSONObject(operation)
        check(OfflineApp2AppJournal.belongs(record, scope(restaurant, user))) { "Payment belongs to another account" }
        OfflineApp2AppJournal.cancelPrepared(record, System.currentTimeMillis())
        payload(record)
    } as JSONObject

    // Beta Demo only: has the server record an administrator release of the attempt,
    // then applies the returned decision to the local record.
    fun releaseUnknown(
        restaurant: String,
        user: String,
        operation: String,
        cart: String,
        version: Long,
        reviewedNoTransaction: Boolean = false,
    ): JSONObject {
        // Runs only for the beta package together with the beta origin; every other build throws
        // IllegalStateException before any request.
        check(context.packageName == "io.qualezo.dashboard.beta" && origin.trimEnd(*charArrayOf()) == "https://beta.dashboard.posapp.example") {
            "Beta Demo only"
        }
        val scope = scope(restaurant, user)
        val current = checkNotNull(current(operation))
        check(OfflineApp2AppJournal.belongs(current, scope) && current.getString("cartInstanceId") == cart) {
            "Payment scope changed"
        }
        // A record that already holds an administrator release is returned as it is, so repeating
        // the call sends no second request.
        if (current.has("adminRelease")) return payload(current)
        val identity = OfflineApp2AppJournal.reviewIdentity(current, scope, version)
        val connection = URL("${scope.origin}/api/payments/app2app/offline-admin-release").openConnection() as HttpURLConnection
        val envelope = try {
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            // The read timeout is 30 seconds here, against 10 seconds for the other requests.
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(scope.origin) ?: "")
            connection.setRequestProperty("Origin", scope.origin)
            val body = JSONObject()
                .put("identity", identity)
                .put("installationId", scope.installationId)
                .put(if (reviewedNoTransaction) "reviewedNoTransaction" else "noCardPresented", true)
                .toString()
            connection.outputStream.use { it.write(body.toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("Administrator recovery refused; keep this attempt for review")
            }
            JSONObject(readLimited(connection).toString(Charsets.UTF_8))
        } finally {
            connection.disconnect()
        }
        // The network exchange finishes before the journal mutation starts, so the record changes
        // only after the server has returned success with a decision.
        check(envelope.optBoolean("success")) { "Administrator recovery was not recorded" }
        return store.mutateJournal { journal ->
            val record = journal.getJSONObject(operation)
            OfflineApp2AppJournal.applyAdminRelease(
                record,
                scope,
                identity,
                envelope.getJSONObject("decision"),
                System.currentTimeMillis(),
            )
            payload(record)
        } as JSONObject
    }

    /**
     * Only the scheme and host are matched; the nonce in the path is left to the journal's
     * receive.
     */
    fun isCallback(uri: Uri) = uri.scheme == scheme && uri.host in setOf(
        "offline-viva-result", "offline-viva-online",
    )

    /**
     * The full callback URI and this instance's scheme are handed to the journal, and the result
     * is whatever the journal returns for that URI, which may be null.
     */
    fun receive(uri: Uri): JSONObject? = store.mutateJournal { journal ->
        OfflineApp2AppJournal.receive(journal, uri.toString(), scheme, System.currentTimeMillis())
    } as JSONObject?

    fun payload(record: JSONObject): JSONObject = OfflineApp2AppJournal.payload(record)
    fun current(operation: String): JSONObject? = store.readJournal().optJSONObject(operation)

    /**
     * Picks the first record in this scope that has a recovery action and launches that action in
     * the payment app, or returns null when none is due.
     */
    fun recover(restaurant: String, user: String, terminal: String?): Launch? {
        val scope = scope(restaurant, user)
        return store.mutateJournal { journal ->
            val now = System.currentTimeMillis()
            val recovery = OfflineApp2AppJournal.records(journal)
                .firstOrNull { OfflineApp2AppJournal.belongs(it, scope) && OfflineApp2AppJournal.recovery(it, now) != null }
                ?: return@mutateJournal null
            val action = checkNotNull(OfflineApp2AppJournal.recovery(recovery, now))
            // A terminal stored on the record takes precedence over the one passed in, so details
            // are queried on the terminal that ran the sale.
            val sourceTerminalId = recovery.optString("sourceTerminalId").takeIf(String::isNotBlank) ?: terminal
            if (action == "transactionDetails" && sourceTerminalId.isNullOrBlank()) {
                // Details can't be queried without a terminal; mark the record for a later retry.
                OfflineApp2AppJournal.retry(recovery, now)
                return@mutateJournal null
            }
            // The record is marked as started before the URI is built, in the same mutation that
            // returns the launch.
            OfflineApp2AppJournal.started(recovery, action, now)
            val uri = Uri.parse("vivapayclient://pay/v1").buildUpon()
                .appendQueryParameter("action", action)
                .appendQueryParameter("appId", context.packageName)
                .appendQueryParameter("callback", callback(recovery, action == "setOnline"))
                .apply {
                    if (action == "transactionDetails") {
                        appendQueryParameter("merchantID", recovery.getString("merchantId"))
                        appendQueryParameter("clientTransactionId", recovery.getJSONObject("attempt").getString("sessionId"))
                        // The blank check above returns before this point for transactionDetails,
                        // so sourceTerminalId is non-null here.
                        appendQueryParameter("sourceTerminalId", sourceTerminalId!!)
                    }
                }
                .build()
            Launch(uri, recovery)
        } as Launch?
    }

    /**
     * Applies the online result to every journal record from this origin, across all restaurants
     * and users.
     */
    fun onlineReply(online: Boolean) = store.mutateJournal { journal ->
        OfflineApp2AppJournal.records(journal).filter { it.optString("origin") == origin.trimEnd(*charArrayOf()) }
            .forEach { OfflineApp2AppJournal.onlineResult(it, online, System.currentTimeMillis()) }
    }

    private fun callback(record: JSONObject, online: Boolean) =
        "$scheme://${if (online) "offline-viva-online" else "offline-viva-result"}/${record.getString("nonce")}"

    private companion object {
        /**
         * This limit is 65,536 bytes and caps every body read through readLimited, not just
         * provisioning replies.
         */
        const val MAX_PROVISION_RESPONSE_BYTES = 64 * 1024
    }
}
