// Stand-in for the card reader SDK's stop-offline-session callback (payment SDK, not served).
package com.fenvevo.merchant.reader.offline.session.domain.contracts;

import com.fenvevo.merchant.reader.offline.session.domain.model.OfflineOperationResult;

public interface StopOfflineSessionCallback {
    void onResult(OfflineOperationResult.StopOfflineSessionResult result);
}
