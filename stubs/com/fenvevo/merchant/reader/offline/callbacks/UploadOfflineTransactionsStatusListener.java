// Stand-in for the card reader SDK's offline upload listener (payment SDK, not served).
package com.fenvevo.merchant.reader.offline.callbacks;

import com.fenvevo.contract.offline.OfflineUploadFailureReasons;

public interface UploadOfflineTransactionsStatusListener {
    void onUploadSuccess();

    void onUploadFailure(OfflineUploadFailureReasons failureReasons);
}
