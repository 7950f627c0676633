/*
 * Keeps a journal of app-to-app card payment attempts inside a caller-owned JSONObject keyed by
 * client operation id, where each record holds the cart identity, a callback nonce, a payment
 * group and an attempt. create adds a record in state prepared, startSale moves it to processing,
 * and receive matches callback URIs to a record by nonce path and moves the attempt to
 * locally_approved, declined, cancelled or unknown. Unresolved attempts are polled: recovery picks
 * the next action once nextAt has passed, started marks it pending, and retry with lookupDelayMs
 * backs off. Each attempt change goes through changed, so updatedAt serves as the version that
 * reviewIdentity and applyAdminRelease check before an administrative release.
 */
package io.qualezo.payments

import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object OfflineApp2AppJournal {
    const val ONLINE_HOST = "offline-viva-online"
    const val RESULT_HOST = "offline-viva-result"
    /**
     * Cap on the failure count; once retry reaches it, lookupDelayMs waits an hour between
     * attempts.
     */
    const val LOOKUP_HOURLY_AFTER = 20

    private fun id(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Deep copy made by serialising and reparsing, so nested objects in the result share nothing
     * with the input.
     */
    private fun copy(value: JSONObject): JSONObject {
        return JSONObject(value.toString())
    }

    /**
     * Forces updatedAt to rise strictly even within one millisecond or if the clock steps back:
     * with updatedAt 1000, now 1000 gives 1001 and now 900 also gives 1001.
     */
    fun changed(attempt: JSONObject, now: Long) {
        attempt.put("updatedAt", maxOf(now, attempt.getLong("updatedAt") + 1))
    }

    /**
     * Every value in the root must be a JSONObject, because getJSONObject throws on anything else.
     */
    fun records(root: JSONObject): List<JSONObject> {
        return root.keys().asSequence().map(root::getJSONObject).toList()
    }

    /**
     * A record belongs to a scope only when its origin matches, the attempt passes scope.matches
     * and the attempt's deviceId equals the scope's installation id.
     */
    fun belongs(record: JSONObject, scope: OfflineApp2App.Scope): Boolean {
        if (record.optString("origin") != scope.origin) return false
        val attempt = record.getJSONObject("attempt")
        return scope.matches(attempt) &&
            record.getJSONObject("attempt").optString("deviceId") == scope.installationId
    }

    /**
     * An attempt stays unresolved while its state is prepared, processing or unknown and no admin
     * release has been recorded.
     */
    fun unresolved(record: JSONObject): Boolean {
        return !record.has("adminRelease") && record.getJSONObject("attempt")
            .optString("state") in setOf("prepared", "processing", "unknown")
    }

    fun create(
        root: JSONObject,
        scope: OfflineApp2App.Scope,
        capability: JSONObject,
        cart: String,
        amount: Long,
        source: JSONObject,
        now: Long
    ): JSONObject {
        // The cart id must be non-blank and at most 256 characters, otherwise require throws
        // IllegalArgumentException.
        require(cart.isNotBlank() && cart.length <= 256) { "Missing cart identity" }
        // This check spans the whole journal, not just the scope, so one open attempt anywhere
        // blocks every new sale.
        if (records(root).any(::unresolved)) {
            throw OfflineApp2AppRefusal(OfflineApp2AppRefusal.Reason.PAYMENT_UNRESOLVED)
        }
        // A cart counts as paid only within this scope and only while its approved record has no
        // admin release.
        if (records(root).any {
                belongs(it, scope) && it.optString("cartInstanceId") == cart &&
                    !it.has("adminRelease") &&
                    it.getJSONObject("attempt").optString("state") == "locally_approved"
            }) {
            throw OfflineApp2AppRefusal(OfflineApp2AppRefusal.Reason.CART_PAID)
        }
        // Validation runs before any id is generated; its result supplies the merchantId stored on
        // the record.
        val validated = OfflineApp2App.validate(capability, scope, now)
        val checkoutId = id()
        val clientOperationId = id()
        val groupId = id()
        val receiptHash = "acme-${id()}"
        OfflineApp2App.saleParameters(capability, scope, checkoutId, amount, now)
        // The items and tab checks can still throw here without side effects, because the root is
        // only written at the end.
        val items = source.optJSONArray("items")
        if (items == null || items.length() == 0) {
            throw OfflineApp2AppRefusal(OfflineApp2AppRefusal.Reason.NO_ITEMS)
        }
        if (source.has("tabId") && !source.isNull("tabId")) {
            throw OfflineApp2AppRefusal(OfflineApp2AppRefusal.Reason.TAB_SALE)
        }
        // The snapshot is a copy, so later edits to the caller's source object do not reach the
        // journal.
        val sourceSnapshot = copy(source)
            .put("checkoutId", checkoutId).put("receiptHash", receiptHash)
        // Shared fields are built once and copied into group and attempt, so the two never share a
        // nested instance.
        val base = JSONObject()
            .put("deviceId", scope.installationId)
            .put("installationId", scope.installationId)
            .put("userId", scope.userId).put("restaurantId", scope.restaurantId)
            .put("sourceSnapshot", sourceSnapshot).put("createdAt", now).put("updatedAt", now)
        val group = copy(base)
            .put("", groupId)
            .put("sourceType", "direct_order").put("sourceId", JSONObject.NULL)
            .put("requiredAmountCents", amount).put("cashAmountCents", 0)
            .put("state", "open")
            .put("canonicalOrderId", JSONObject.NULL).put("canonicalTabId", JSONObject.NULL)
            .put("reviewReason", JSONObject.NULL)
        // sessionId is set to the checkout id; receive later compares the callback's
        // clientTransactionId against it.
        val attempt = copy(base).put("provider", "viva").put("clientOperationId", clientOperationId)
            .put("groupId", groupId).put("terminalConfigurationId", "")
            .put("sessionId", checkoutId).put("receiptHash", receiptHash)
            .put("amountCents", amount).put("tipAmountCents", 0).put("currencyCode", 978)
            .put("capabilityId", capability.getString("capabilityId"))
            .put("credentialVersion", capability.getInt("credentialVersion"))
            .put("state", "prepared").put("replayState", "pending")
            .put("providerSettlementState", "pending").put("retryCount", 0)
        // Fields filled in later by receive are stored as explicit JSON nulls, so payloads carry
        // these keys from the start.
        listOf(
            "terminalResult", "providerTransactionId", "providerEventId",
            "authorizationCode", "", "lastError", "nextRetryAt",
            "locallyApprovedAt", "uploadedAt", "settledAt"
        ).forEach { attempt.put(it, JSONObject.NULL) }
        // The random nonce becomes the callback URI path that receive uses to find this record;
        // the first poll falls due two minutes after creation.
        val record = JSONObject()
            .put("origin", scope.origin).put("cartInstanceId", cart)
            .put("nonce", id()).put("merchantId", validated.getString("merchantId"))
            .put("group", group).put("attempt", attempt)
            .put("nextAt", now + 120_000L)
        // The record is only stored after every check has passed, keyed by its client operation
        // id.
        root.put(clientOperationId, record)
        return record
    }

    /**
     * A sale can be handed off only once, from prepared without an earlier launch; otherwise error
     * throws IllegalStateException.
     */
    fun startSale(record: JSONObject, now: Long) {
        val attempt = record.getJSONObject("attempt")
        if (attempt.optString("state") != "prepared" || record.has("launchRequestedAt")) {
            error("This payment was already handed to Viva")
        }
        record.put("launchRequestedAt", now)
            .put("nextAt", now + 120_000L)
        attempt.put("state", "processing")
        changed(attempt, now)
    }

    fun cancelPrepared(record: JSONObject, now: Long): Boolean {
        val attempt = record.getJSONObject("attempt")
        // After hand-off a prepared attempt can no longer be cancelled here, and false is returned
        // instead.
        if (attempt.optString("state") != "prepared" || record.has("launchRequestedAt")) return false
        attempt.put("state", "cancelled")
        changed(attempt, now)
        return true
    }

    /**
     * Returns the identity snapshot an administrator reviews, only while the attempt is unknown
     * after hand-off with no pending check and no provider data. The version must equal updatedAt,
     * so any later changed call makes the snapshot stale.
     */
    fun reviewIdentity(
        record: JSONObject,
        scope: OfflineApp2App.Scope,
        version: Long
    ): JSONObject {
        check(
            scope.origin == "https://beta.dashboard.posapp.example" &&
                belongs(record, scope)
        ) { "Beta device scope required" }
        val attempt = record.getJSONObject("attempt")
        check(
            attempt.getLong("updatedAt") == version &&
                attempt.optString("state") == "unknown" &&
                record.has("launchRequestedAt") &&
                !record.optBoolean("lookupPending") &&
                !record.optBoolean("onlinePending") &&
                attempt.isNull("providerTransactionId") &&
                attempt.isNull("terminalResult") &&
                attempt.optString("replayState") == "pending" &&
                attempt.optString("providerSettlementState") == "pending"
        ) { "Payment changed or Viva is still checking it" }
        // getString throws here when receive never stored a sourceTerminalId for this record.
        return JSONObject()
            .put("clientOperationId", attempt.getString("clientOperationId"))
            .put("checkoutId", attempt.getString("sessionId"))
            .put("receiptHash", attempt.getString("receiptHash"))
            .put("cartInstanceId", record.getString("cartInstanceId"))
            .put("journalVersion", version)
            .put("capabilityId", attempt.getString("capabilityId"))
            .put("credentialVersion", attempt.getInt("credentialVersion"))
            .put("amountCents", attempt.getLong("amountCents"))
            .put("handedOffAt", record.getLong("launchRequestedAt"))
            .put("terminalId", record.getString("sourceTerminalId"))
    }

    /**
     * Records an administrator's release of an unknown attempt, which makes unresolved return
     * false for it and lifts the cart-paid block.
     */
    fun applyAdminRelease(
        record: JSONObject,
        scope: OfflineApp2App.Scope,
        identity: JSONObject,
        decision: JSONObject,
        now: Long
    ) {
        check(
            scope.origin == "https://beta.dashboard.posapp.example" &&
                belongs(record, scope)
        ) { "Beta device scope required" }
        // Repeating the same decision is a no-op, while a different auditId for an already
        // released record fails.
        if (record.has("adminRelease")) {
            check(
                record.getJSONObject("adminRelease").getString("auditId") ==
                    decision.getString("auditId")
            ) { "Recovery decision changed" }
            return
        }
        // Recomputing with the stored journalVersion fails if the attempt changed after review;
        // every reviewed key must then match both the caller's identity and the decision's, and
        // extra keys there are ignored.
        val reviewed = reviewIdentity(
            record,
            scope,
            identity.getLong("journalVersion")
        )
        check(
            reviewed.keys().asSequence().all { key ->
                sameIdentityField(reviewed, identity, key)
            }
        ) { "Payment identity changed" }
        val decisionIdentity = decision.getJSONObject("identity")
        check(
            reviewed.keys().asSequence().all { key ->
                sameIdentityField(reviewed, decisionIdentity, key)
            }
        ) { "Recovery decision belongs to another attempt" }
        check(
            decision.getString("restaurantId") == scope.restaurantId &&
                decision.getString("userId") == scope.userId &&
                decision.getString("deviceId") == scope.installationId &&
                validAdminReleaseReason(decision)
        ) { "Recovery decision scope changed" }
        // Throws IllegalArgumentException when the audit id is not a UUID.
        UUID.fromString(decision.getString("auditId"))
        check(decision.getLong("releasedAt") > 0) {
            "Missing server review time"
        }
        record.put("adminRelease", copy(decision))
        // Bumping updatedAt invalidates any identity snapshot taken before the release.
        changed(record.getJSONObject("attempt"), now)
    }

    /**
     * An operator reason is enough alone; an administrator reason also needs complete evidence of
     * a search with no matching upload.
     */
    fun validAdminReleaseReason(decision: JSONObject): Boolean {
        val reason = decision.optString("reason")
        if (reason == "operator_confirmed_no_card_presented") return true
        if (reason != "administrator_reviewed_no_transaction") return false
        val evidence = decision.optJSONObject("reviewEvidence") ?: return false
        return evidence.optBoolean("vivaChecksReviewed") &&
            evidence.optString("searchResult") ==
            "no_matching_uploaded_transaction" &&
            evidence.optLong("checkedAt") > 0 &&
            evidence.optString("fromUtc").isNotBlank() &&
            evidence.optString("toUtc").isNotBlank()
    }

    // Numbers are compared by value so Int and Long entries still match.
    private fun sameIdentityField(
        expected: JSONObject,
        actual: JSONObject,
        key: String
    ): Boolean {
        // The key comes from expected's own keys, so get cannot miss; for example Int 5 and Long 5
        // compare equal.
        return if (expected.get(key) is Number) {
            actual.opt(key) is Number &&
                expected.getLong(key) == actual.getLong(key)
        } else {
            expected.get(key) == actual.opt(key)
        }
    }

    /**
     * Returns the mutated record for an accepted callback, or null when the URI is ignored and
     * nothing is changed.
     */
    fun receive(root: JSONObject, raw: String, scheme: String, now: Long): JSONObject? {
        val uri = try {
            // Literal spaces are escaped first because URI rejects them.
            URI(raw.replace(" ", "%20"))
        } catch (e: Exception) {
            return null
        }
        // Only the exact scheme and the two known hosts are accepted, with no user info, port or
        // fragment.
        if (uri.scheme != scheme || uri.host !in setOf(RESULT_HOST, ONLINE_HOST) ||
            uri.userInfo != null ||
            uri.port != -1 || uri.rawFragment != null
        ) return null
        val parameters = try {
            (uri.rawQuery ?: "").split('&').filter(String::isNotEmpty).map {
                val parts = it.split('=', limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to
                    URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }
        } catch (e: Exception) {
            return null
        }
        // Repeated query keys are rejected rather than resolved.
        if (parameters.map(Pair<String, String>::first).distinct().size != parameters.size) return null
        val callback = parameters.toMap()
        // The path must equal a slash followed by a record's nonce exactly.
        val record = records(root).firstOrNull { uri.path == "/${it.getString("nonce")}" }
            ?: return null
        val attempt = record.getJSONObject("attempt")
        if (uri.host == ONLINE_HOST) {
            // An online answer is accepted only while one is pending, and is consumed once.
            if (callback["action"] != "setOnline" || !record.optBoolean("onlinePending")) return null
            record.remove("onlinePending")
            onlineResult(record, callback["status"] == "success", now)
            return record
        }
        val sessionId = attempt.getString("sessionId")
        // A result counts only after hand-off; a blank or absent clientTransactionId is accepted
        // and replaced with the session id.
        if (!record.has("launchRequestedAt") ||
            (!callback["clientTransactionId"].isNullOrBlank() &&
                callback["clientTransactionId"] != sessionId)
        ) return null
        var normalised = callback + ("clientTransactionId" to sessionId)
        // A lookup answer counts as a sale only when it succeeded, its type contains sale and an
        // authorisation code is present; otherwise the poll backs off.
        if (callback["action"] == "transactionDetails") {
            if (!record.optBoolean("lookupPending")) return null
            record.remove("lookupPending")
            val ready = callback["status"] == "success" &&
                callback["transactionType"].orEmpty().lowercase().contains("sale") &&
                !callback["authorisationCode"].isNullOrBlank()
            if (!ready) {
                retry(record, now)
                return record
            }
            normalised = normalised + ("action" to "sale")
        }
        if (normalised["action"] !in setOf("sale", "mmSale")) return null
        // A non-null result from OfflineApp2App.approval is handled as an approval of this session
        // and amount.
        val approval = OfflineApp2App.approval(normalised, sessionId, attempt.getLong("amountCents"))
        if (approval != null) {
            val transactionId = approval.optString("transactionId").takeIf(String::isNotBlank)
            // The text null is excluded as well, because optString can report a JSON null as that
            // text.
            val existingProvider = attempt.optString("providerTransactionId")
                .takeIf { it.isNotBlank() && it != "null" }
            // A conflicting transaction id marks the attempt for review and leaves its state and
            // terminal result as they were.
            if (transactionId != null && existingProvider != null &&
                transactionId != existingProvider
            ) {
                attempt.put("providerSettlementState", "requires_review")
                    .put("lastError", "Viva returned a different transaction for this sale")
                changed(attempt, now)
                return record
            }
            // The first approval resets the backoff and makes the record due at once.
            if (attempt.optString("state") != "locally_approved") {
                record.put("nextAt", now).put("failures", 0)
            }
            attempt.put("state", "locally_approved").put("lastError", JSONObject.NULL)
            record.remove("failureReason")
            changed(attempt, now)
            if (attempt.isNull("locallyApprovedAt")) attempt.put("locallyApprovedAt", now)
            // An existing terminal result is kept when a provider id is known and the new approval
            // has none.
            if (existingProvider == null || transactionId != null) {
                attempt.put("terminalResult", approval)
            }
            if (transactionId != null) attempt.put("providerTransactionId", transactionId)
            approval.optString("").takeIf(String::isNotBlank)?.let {
                record.put("sourceTerminalId", it)
            }
            record.getJSONObject("group").put("state", "locally_paid")
            return record
        }
        // For example status fail with no timeout gives declined or cancelled, while a timeout or
        // a TIMEOUT message leaves the attempt unknown and keeps polling.
        if (attempt.optString("state") != "locally_approved") {
            val timedOut = OfflineApp2App.timedOut(normalised)
            // Only a non-timeout failure or cancellation counts as a final outcome.
            val definitive =
                normalised["status"] in setOf("fail", "cancelled") && !timedOut &&
                    !normalised["message"].orEmpty().contains("TIMEOUT", ignoreCase = true)
            if (timedOut) record.put("failureReason", "timeout")
            else if (definitive) record.remove("failureReason")
            attempt.put("state", if (!definitive) "unknown" else if (OfflineApp2App.cancelled(normalised)) "cancelled" else "declined")
            changed(attempt, now)
            retry(record, now)
            return record
        }
        // A failure after local approval leaves the approved state in place and only backs off.
        retry(record, now)
        return record
    }

    /**
     * Returns the next poll action, or null when the attempt is final, settled, failed, under
     * review, already has a provider id or is not yet due.
     */
    fun recovery(record: JSONObject, now: Long): String? {
        val attempt = record.getJSONObject("attempt")
        if (attempt.optString("state") in setOf("prepared", "declined", "cancelled") ||
            attempt.optString("providerSettlementState") in setOf(
                "settled",
                "failed",
                "requires_review"
            ) ||
            !attempt.isNull("providerTransactionId") || record.optLong("nextAt") > now
        ) return null
        // Online status is requested first, and details are looked up once the device reports
        // online.
        return if (record.optBoolean("online")) "transactionDetails" else "setOnline"
    }

    /**
     * Marks the action pending and schedules a recheck in 60 seconds, so a lost answer falls due
     * again; any other action throws.
     */
    fun started(record: JSONObject, action: String, now: Long) {
        require(action in setOf("transactionDetails", "setOnline"))
        record.put(if (action == "setOnline") "onlinePending" else "lookupPending", true)
            .put("nextAt", now + 60_000L)
    }

    fun onlineResult(record: JSONObject, online: Boolean, now: Long) {
        // firstResult holds until either flag is set; after that onlineConfirmed stays true
        // whatever later answers say.
        val firstResult = !(record.optBoolean("onlineConfirmed") || record.optBoolean("online"))
        record.put("onlineConfirmed", !firstResult || online).put("online", online)
        // Offline backs off, while the first online answer makes the record due at once with
        // failures reset.
        if (!online) retry(record, now)
        else if (firstResult) record.put("nextAt", now).put("failures", 0)
    }

    fun retry(record: JSONObject, now: Long) {
        // Failures rise by one and stop at the cap: 0 becomes 1 with a 1 s delay, and 20 stays at
        // 20 with an hour's delay.
        val failures = (record.optInt("failures") + 1).coerceIn(1, LOOKUP_HOURLY_AFTER)
        record.put("failures", failures).put("nextAt", now + lookupDelayMs(failures))
    }

    fun lookupDelayMs(failures: Int): Long {
        return when {
            // Doubles from one second: failures 1 gives 1000 ms and 8 gives 128000 ms; 9 to 19
            // wait five minutes.
            failures < 9 -> 1_000L shl (failures.coerceAtLeast(1) - 1)
            failures < LOOKUP_HOURLY_AFTER -> 300_000L
            else -> 3_600_000L
        }
    }

    /**
     * Builds an upload copy without installationId, forwarding only a timeout failure reason and
     * any admin release.
     */
    fun payload(record: JSONObject): JSONObject {
        val group = copy(record.getJSONObject("group"))
        group.remove("installationId")
        val attempt = copy(record.getJSONObject("attempt"))
        attempt.remove("installationId")
        val out = JSONObject()
            .put("cartInstanceId", record.getString("cartInstanceId"))
            .put("group", group).put("attempt", attempt)
        if (record.optString("failureReason") == "timeout") {
            out.put("failureReason", "timeout")
        }
        record.optJSONObject("adminRelease")?.let { out.put("adminRelease", copy(it)) }
        return out
    }

    /**
     * Only records belonging to the scope are included, in the root's key order.
     */
    fun payloads(root: JSONObject, scope: OfflineApp2App.Scope): JSONArray {
        return JSONArray(records(root).filter { belongs(it, scope) }.map(::payload))
    }
}
