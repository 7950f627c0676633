package io.qualezo.payments

import java.time.Instant
import org.json.JSONObject

/**
 * Rules of an offline Viva App2App sale: whose grant it is, when it may be used, the sale the
 * Viva app is asked for, and how its callback is read.
 */
object OfflineApp2App {
    private val CAPABILITY_ID = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")

    /** The POS origin, account and device that an offline grant and its attempts belong to. */
    data class Scope(
        val origin: String,
        val restaurantId: String,
        val userId: String,
        val installationId: String,
    ) {
        fun matches(attempt: JSONObject): Boolean =
            attempt.optString("restaurantId") == restaurantId &&
                attempt.optString("userId") == userId &&
                attempt.optString("installationId") == installationId
    }

    /**
     * Checks a grant as VivaLocalTerminalPlugin checks its offline capability, for this scope and
     * installation, at `now`. Returns its identity and merchantId.
     */
    fun validate(capability: JSONObject, scope: Scope, now: Long): JSONObject {
        val credentialVersion = capability.optInt("credentialVersion", -1)
        if (capability.optInt("version", -1) != 1 ||
            !CAPABILITY_ID.matches(capability.optString("capabilityId")) ||
            credentialVersion !in 1..1_000_000 ||
            listOf("merchantId", "isvClientId", "isvClientSecret", "isvSourceCode").any { capability.optString(it).isBlank() } ||
            capability.optString("feeMode") !in setOf("none", "fixed", "percent", "fixed_plus_percent") ||
            capability.optInt("feeFixedCents", -1) !in 0..1_000_000 ||
            capability.optInt("feePercentBps", -1) !in 0..10_000 ||
            capability.optInt("currencyCode", -1) != 978
        ) throw OfflineApp2AppRefusal(OfflineApp2AppRefusal.Reason.INVALID_GRANT)
        if (capability.optString("restaurantId") != scope.restaurantId || capability.optString("userId") != scope.userId) {
            throw OfflineApp2AppRefusal(OfflineApp2AppRefusal.Reason.WRONG_SCOPE)
        }
        if (!capability.optString("installationId").equals(scope.installationId, ignoreCase = true)) {
            throw OfflineApp2AppRefusal(OfflineApp2AppRefusal.Reason.WRONG_INSTALLATION)
        }
        val (issuedAt, expiresAt) = try {
            Instant.parse(capability.getString("issuedAt")).toEpochMilli() to
                Instant.parse(capability.getString("expiresAt")).toEpochMilli()
        } catch (e: Exception) {
            throw OfflineApp2AppRefusal(OfflineApp2AppRefusal.Reason.INVALID_GRANT)
        }
        if (expiresAt <= issuedAt) throw OfflineApp2AppRefusal(OfflineApp2AppRefusal.Reason.INVALID_GRANT)
        if (now < issuedAt) throw OfflineApp2AppRefusal(OfflineApp2AppRefusal.Reason.NOT_YET_VALID)
        if (now >= expiresAt) throw OfflineApp2AppRefusal(OfflineApp2AppRefusal.Reason.EXPIRED)
        return JSONObject()
            .put("capabilityId", capability.getString("capabilityId"))
            .put("credentialVersion", credentialVersion)
            .put("merchantId", capability.getString("merchantId"))
            .put("expiresAt", capability.getString("expiresAt"))
    }

    /**
     * The query parameters of the Viva sale, as VivaPaymentPlugin's online sale sends them, with
     * the grant's merchant and ISV details; clientTransactionId is the checkout id.
     */
    fun saleParameters(
        capability: JSONObject,
        scope: Scope,
        checkoutId: String,
        amountCents: Long,
        now: Long,
    ): Map<String, String> {
        val validated = validate(capability, scope, now)
        require(amountCents > 0) { "Missing offline payment amount" }
        return linkedMapOf(
            "merchantKey" to validated.getString("merchantId"),
            "amount" to amountCents.toString(),
            "tipAmount" to "0",
            "clientTransactionId" to checkoutId,
            "show_receipt" to "false",
            "show_rating" to "false",
            "show_transaction_result" to "false",
            "ISV_amount" to feeAmount(capability, amountCents).toString(),
            "ISV_clientId" to capability.getString("isvClientId"),
            "ISV_clientSecret" to capability.getString("isvClientSecret"),
            "ISV_sourceCode" to capability.getString("isvSourceCode"),
            "ISV_currencyCode" to "978",
        )
    }

    // Service fee of the grant's fee mode, as VivaLocalTerminalPlugin works it out.
    private fun feeAmount(capability: JSONObject, amountCents: Long): Long {
        val percentageFee = Math.round(capability.optInt("feePercentBps", 0) * amountCents / 10_000.0)
        val fee = when (capability.optString("feeMode", "none")) {
            "fixed" -> capability.optLong("feeFixedCents", 0)
            "percent" -> percentageFee
            "fixed_plus_percent" -> capability.optLong("feeFixedCents", 0) + percentageFee
            else -> 0L
        }
        return fee.coerceIn(0L, amountCents)
    }

    /**
     * The callback as the terminal result, only for a successful sale of this session and amount;
     * otherwise null.
     */
    fun approval(callback: Map<String, String>, sessionId: String, amountCents: Long): JSONObject? {
        if (callback["status"] != "success" || callback["clientTransactionId"] != sessionId ||
            callback["amount"]?.toLongOrNull() != amountCents
        ) return null
        return JSONObject(callback)
    }

    fun timedOut(callback: Map<String, String>): Boolean =
        callback["status"].equals("timeout", ignoreCase = true) ||
            callback["message"].orEmpty().contains("timeout", ignoreCase = true)

    fun cancelled(callback: Map<String, String>): Boolean = callback["status"] == "cancelled"
}
