// Stand-in for the card reader SDK's offline session state (payment SDK, not served).
package com.fenvevo.contract.offline;

import java.math.BigDecimal;

public abstract class OfflineSessionState {
    private OfflineSessionState() {}

    public static final class SessionData {
        private final long remainingTimeMillis;
        private final int approvedTransactionCount;
        private final int failedTransactionCount;
        private final BigDecimal totalApprovedAmount;

        public SessionData(long remainingTimeMillis, int approvedTransactionCount, int failedTransactionCount, BigDecimal totalApprovedAmount) {
            this.remainingTimeMillis = remainingTimeMillis;
            this.approvedTransactionCount = approvedTransactionCount;
            this.failedTransactionCount = failedTransactionCount;
            this.totalApprovedAmount = totalApprovedAmount;
        }

        public long getRemainingTimeMillis() {
            return remainingTimeMillis;
        }

        public int getApprovedTransactionCount() {
            return approvedTransactionCount;
        }

        public int getFailedTransactionCount() {
            return failedTransactionCount;
        }

        public BigDecimal getTotalApprovedAmount() {
            return totalApprovedAmount;
        }
    }

    public static final class ActiveSession extends OfflineSessionState {
        private final SessionData sessionData;

        public ActiveSession(SessionData sessionData) {
            this.sessionData = sessionData;
        }

        public SessionData getSessionData() {
            return sessionData;
        }
    }

    public static final class PendingUpload extends OfflineSessionState {
        private final SessionData sessionData;

        public PendingUpload(SessionData sessionData) {
            this.sessionData = sessionData;
        }

        public SessionData getSessionData() {
            return sessionData;
        }
    }

    public static final class NoActiveSession extends OfflineSessionState {
        public NoActiveSession() {}
    }
}
