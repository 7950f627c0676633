// Stand-in for the card reader SDK's merchant account (payment SDK, not served).
package com.fenvevo.merchant.reader.models;

import com.fenvevo.merchant.reader.api.SumUpPayment;

public final class Merchant {
    private final String merchantCode;
    private final SumUpPayment.Currency currency;

    public Merchant(String merchantCode, SumUpPayment.Currency currency) {
        this.merchantCode = merchantCode;
        this.currency = currency;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public SumUpPayment.Currency getCurrency() {
        return currency;
    }
}
