// Stand-in for the card reader SDK's security patch callback (payment SDK, not served).
package com.fenvevo.merchant.reader.offline.callbacks;

public interface SecurityPatchUpdateCallback {
    void onSuccess();

    void onFailure();
}
