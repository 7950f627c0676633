package io.qualezo.sunmi.sumup

import com.fenvevo.taptopay.payment.domain.model.api.PaymentEvent
import java.util.Objects

// Shared hashing, formatting and `PaymentEvent` type-dispatch helpers.
internal object SumUpTapToPayHelpers {

    // Combines two flags and an optional object into one hash: `(a*31 + b)*31 + objHash`.
    fun extrasHash(paymentValid: Boolean, hasOkHttpResponse: Boolean, httpResponseObject: Any?): Int =
        (paymentValid.hashCode() * 31 + hasOkHttpResponse.hashCode()) * 31 + (httpResponseObject?.hashCode() ?: 0)

    // Formats `SimpleName[name=value, ...]` from `;`-separated field names and their values.
    fun describe(fields: Array<Any?>, clazz: Class<*>, data: String): String {
        // Empty `data` gives no names; trailing empty segments are dropped, so "a;b;" yields two
        // names. `fields` needs at least that many entries.
        val names = if (data.isEmpty()) arrayOf<String>() else data.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val sb = StringBuilder()
        sb.append(clazz.simpleName).append("[")
        for (i in names.indices) {
            sb.append(names[i]).append("=").append(fields[i])
            if (i != names.size - 1) sb.append(", ")
        }
        sb.append("]")
        return sb.toString()
    }

    // Index of the first `PaymentEvent` type, starting at `probe`, that the event matches:
    // a null event -> -1, a match -> that index, none -> -2.
    fun switchDispatch(event: Any?, probe: Int): Int {
        // `probe` must be 0..4 or this throws. A lower-numbered type is skipped once `probe`
        // passes it, and probe 4 yields -2 for any non-null event.
        Objects.checkIndex(probe, 5)
        return when {
            event == null -> -1
            probe == 0 && event is PaymentEvent.PaymentFlowClosedSuccessfully -> 0
            probe <= 1 && event is PaymentEvent.TransactionFailed -> 1
            probe <= 2 && event is PaymentEvent.TransactionCanceled -> 2
            probe <= 3 && event is PaymentEvent.TransactionResultUnknown -> 3
            else -> -2
        }
    }

    /**
     * Same scheme with `TransactionDone` first. `probe` must be 0..5, and 5 yields -2 for any
     * non-null event.
     */
    fun switchDispatchSecond(event: Any?, probe: Int): Int {
        Objects.checkIndex(probe, 6)
        return when {
            event == null -> -1
            probe == 0 && event is PaymentEvent.TransactionDone -> 0
            probe <= 1 && event is PaymentEvent.PaymentFlowClosedSuccessfully -> 1
            probe <= 2 && event is PaymentEvent.TransactionFailed -> 2
            probe <= 3 && event is PaymentEvent.TransactionCanceled -> 3
            probe <= 4 && event is PaymentEvent.TransactionResultUnknown -> 4
            else -> -2
        }
    }
}
