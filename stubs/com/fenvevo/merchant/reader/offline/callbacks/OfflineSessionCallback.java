// Stand-in for the card reader SDK's offline session read callback (payment SDK, not served).
package com.fenvevo.merchant.reader.offline.callbacks;

import com.fenvevo.contract.offline.OfflineSessionState;

public interface OfflineSessionCallback {
    void onSessionInfoReceived(OfflineSessionState sessionState);
}
