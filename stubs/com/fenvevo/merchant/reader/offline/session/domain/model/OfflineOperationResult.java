// Stand-in for the card reader SDK's offline session results (payment SDK, not served). The
// plugin matches them by simple class name.
package com.fenvevo.merchant.reader.offline.session.domain.model;

public final class OfflineOperationResult {
    private OfflineOperationResult() {}

    public abstract static class StartOfflineSessionResult {
        private StartOfflineSessionResult() {}

        public static final class Success extends StartOfflineSessionResult {}

        public static final class FeatureNotEnabled extends StartOfflineSessionResult {}

        public static final class NotEligible extends StartOfflineSessionResult {}

        public static final class OfflineLimitsAbsent extends StartOfflineSessionResult {}

        public static final class SessionInProgress extends StartOfflineSessionResult {}

        public static final class TransactionsPresent extends StartOfflineSessionResult {}

        public static final class UserLoggedOut extends StartOfflineSessionResult {}

        public static final class Failure extends StartOfflineSessionResult {}
    }

    public abstract static class StopOfflineSessionResult {
        private StopOfflineSessionResult() {}

        public static final class Success extends StopOfflineSessionResult {}

        public static final class NoActiveSession extends StopOfflineSessionResult {}

        public static final class UserLoggedOut extends StopOfflineSessionResult {}

        public static final class Failure extends StopOfflineSessionResult {}
    }
}
