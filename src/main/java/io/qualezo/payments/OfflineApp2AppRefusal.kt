package io.qualezo.payments

/**
 * A refused offline App2App step. The reason's code is the code the plugin rejects the JavaScript
 * call with; the message is shown to the cashier.
 */
class OfflineApp2AppRefusal(
    val reason: Reason,
    message: String = "This offline Viva payment cannot go ahead.",
) : Exception(message) {
    enum class Reason(val code: String) {
        NOT_PROVISIONED("VIVA_OFFLINE_NOT_PROVISIONED"),
        INVALID_GRANT("VIVA_OFFLINE_INVALID_GRANT"),
        WRONG_SCOPE("VIVA_OFFLINE_WRONG_SCOPE"),
        WRONG_INSTALLATION("VIVA_OFFLINE_WRONG_INSTALLATION"),
        NOT_YET_VALID("VIVA_OFFLINE_NOT_YET_VALID"),
        EXPIRED("VIVA_OFFLINE_EXPIRED"),
        TERMINAL_UNKNOWN("VIVA_OFFLINE_TERMINAL_UNKNOWN"),
        PAYMENT_UNRESOLVED("VIVA_OFFLINE_PAYMENT_UNRESOLVED"),
        CART_PAID("VIVA_OFFLINE_CART_PAID"),
        NO_ITEMS("VIVA_OFFLINE_NO_ITEMS"),
        TAB_SALE("VIVA_OFFLINE_TAB_SALE"),
    }
}
