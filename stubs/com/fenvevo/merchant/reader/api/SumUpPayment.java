// Stand-in for the card reader SDK's checkout request (payment SDK, not served). Only the amount,
// currency, foreign id and tip shape the stand-in's answer; the other builder calls are accepted
// and have no effect here.
package com.fenvevo.merchant.reader.api;

import java.math.BigDecimal;

public final class SumUpPayment {
    final BigDecimal total;
    final Currency currency;
    final String foreignTransactionId;
    final BigDecimal tip;

    private SumUpPayment(Builder builder) {
        total = builder.total;
        currency = builder.currency;
        foreignTransactionId = builder.foreignTransactionId;
        tip = builder.tip;
    }

    public static Builder builder() {
        return new Builder();
    }

    public enum Currency { EUR, GBP, USD, CHF, SEK, NOK, DKK, PLN, CZK, HUF, BGN, RON, BRL, CLP, COP, AUD }

    public static final class Builder {
        private BigDecimal total;
        private Currency currency;
        private String foreignTransactionId;
        private BigDecimal tip;

        private Builder() {}

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            this.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public Builder tip(BigDecimal tip) {
            this.tip = tip;
            return this;
        }

        public Builder configureRetryPolicy(long pollingIntervalMillis, long maxWaitingTimeMillis, boolean enabled) {
            return this;
        }

        public Builder title(String title) {
            return this;
        }

        public Builder receiptEmail(String receiptEmail) {
            return this;
        }

        public Builder receiptSMS(String receiptPhone) {
            return this;
        }

        public Builder tipOnCardReader() {
            return this;
        }

        public Builder skipSuccessScreen() {
            return this;
        }

        public Builder skipFailedScreen() {
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }
    }
}
