// Stand-in for the card reader SDK's transaction details (the "tx-info" result extra; payment SDK,
// not served). Its getters are read by name.
package com.fenvevo.merchant.reader.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Carries only five fields; the SDK's version also includes others, such as status, payment type
 * and card details.
 */
public final class TransactionInfo implements Parcelable {
    private final String transactionCode;
    private final String foreignTransactionId;
    private final BigDecimal amount;
    private final BigDecimal tipAmount;
    private final String currency;

    TransactionInfo(String transactionCode, String foreignTransactionId, BigDecimal amount, BigDecimal tipAmount, String currency) {
        this.transactionCode = transactionCode;
        this.foreignTransactionId = foreignTransactionId;
        this.amount = amount;
        this.tipAmount = tipAmount;
        this.currency = currency;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public String getForeignTransactionId() {
        return foreignTransactionId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getTipAmount() {
        return tipAmount;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(transactionCode);
        out.writeString(foreignTransactionId);
        out.writeString(amount == null ? null : amount.toPlainString());
        out.writeString(tipAmount == null ? null : tipAmount.toPlainString());
        out.writeString(currency);
    }

    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            String transactionCode = in.readString();
            String foreignTransactionId = in.readString();
            String amount = in.readString();
            String tipAmount = in.readString();
            return new TransactionInfo(transactionCode, foreignTransactionId,
                    amount == null ? null : new BigDecimal(amount),
                    tipAmount == null ? null : new BigDecimal(tipAmount),
                    in.readString());
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
