// Stand-in for the card reader SDK's start-offline-session callback (payment SDK, not served).
package com.fenvevo.merchant.reader.offline.session.domain.contracts;

import com.fenvevo.merchant.reader.offline.session.domain.model.OfflineOperationResult;

public interface StartOfflineSessionCallback {
    void onResult(OfflineOperationResult.StartOfflineSessionResult result);
}
