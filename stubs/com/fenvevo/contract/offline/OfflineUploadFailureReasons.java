// Stand-in for the card reader SDK's offline upload failure reasons (payment SDK, not served).
// The plugin matches them by simple class name.
package com.fenvevo.contract.offline;

public abstract class OfflineUploadFailureReasons {
    private final String message;

    private OfflineUploadFailureReasons(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static final class NoOfflineTransactions extends OfflineUploadFailureReasons {
        public NoOfflineTransactions() {
            super("There are no offline transactions to upload.");
        }
    }

    public static final class DifferentMerchant extends OfflineUploadFailureReasons {
        public DifferentMerchant() {
            super("The offline transactions belong to another merchant.");
        }
    }

    public static final class ServerError extends OfflineUploadFailureReasons {
        public ServerError(String message) {
            super(message);
        }
    }

    public static final class UserNotLoggedIn extends OfflineUploadFailureReasons {
        public UserNotLoggedIn() {
            super("The merchant is not logged in.");
        }
    }

    public static final class Exception extends OfflineUploadFailureReasons {
        public Exception(String message) {
            super(message);
        }
    }
}
