/*
 * Reduces the SDK's offline session state to two flags plus session data: ActiveSession sets
 * active, PendingUpload sets pendingUpload, and NoActiveSession sets neither and leaves data null,
 * so both flags are never true together.
 */
package io.qualezo.sunmi.sumup;

import com.fenvevo.contract.offline.OfflineSessionState;

record SumUpOfflineSession(boolean active, boolean pendingUpload, OfflineSessionState.SessionData data) {

    static SumUpOfflineSession from(OfflineSessionState state) {
        if (state instanceof OfflineSessionState.ActiveSession) {
            OfflineSessionState.ActiveSession session = (OfflineSessionState.ActiveSession) state;
            return new SumUpOfflineSession(true, false, session.getSessionData());
        }
        if (state instanceof OfflineSessionState.PendingUpload) {
            OfflineSessionState.PendingUpload upload = (OfflineSessionState.PendingUpload) state;
            return new SumUpOfflineSession(false, true, upload.getSessionData());
        }
        if (state instanceof OfflineSessionState.NoActiveSession) {
            return new SumUpOfflineSession(false, false, null);
        }
        // Any other subtype throws rather than being read as no session.
        throw new IllegalArgumentException("Unrecognized SumUp offline session state");
    }
}
