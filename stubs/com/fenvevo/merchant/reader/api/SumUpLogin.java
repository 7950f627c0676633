// Stand-in for the card reader SDK's login request (payment SDK, not served).
package com.fenvevo.merchant.reader.api;

public final class SumUpLogin {
    final String affiliateKey;
    final String accessToken;

    private SumUpLogin(Builder builder) {
        affiliateKey = builder.affiliateKey;
        accessToken = builder.accessToken;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    public static final class Builder {
        private final String affiliateKey;
        private String accessToken;

        private Builder(String affiliateKey) {
            this.affiliateKey = affiliateKey;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public SumUpLogin build() {
            return new SumUpLogin(this);
        }
    }
}
