// Stand-in for the card reader SDK's saved-reader lookup result (payment SDK, not served).
package com.fenvevo.merchant.reader.models;

public abstract class SavedCardReaderDetailsResult {
    private SavedCardReaderDetailsResult() {}

    public static final class SavedCardReaderDetails extends SavedCardReaderDetailsResult {
        private final String serialNumber;
        private final String readerType;
        private final Integer lastKnownBatteryPercentage;

        public SavedCardReaderDetails(String serialNumber, String readerType, Integer lastKnownBatteryPercentage) {
            this.serialNumber = serialNumber;
            this.readerType = readerType;
            this.lastKnownBatteryPercentage = lastKnownBatteryPercentage;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getReaderType() {
            return readerType;
        }

        public Integer getLastKnownBatteryPercentage() {
            return lastKnownBatteryPercentage;
        }
    }

    /** No reader has been saved. */
    public static final class NoSavedCardReader extends SavedCardReaderDetailsResult {
        public NoSavedCardReader() {}
    }
}
