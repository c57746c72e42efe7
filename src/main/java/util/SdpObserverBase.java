/*
 * Gives empty bodies for all four SdpObserver callbacks, so a subclass overrides only those it
 * needs.
 */
package util;

import org.webrtc.SessionDescription;

/** A bare SdpObserver whose results are ignored. */
public class SdpObserverBase implements org.webrtc.SdpObserver {
    @Override public void onCreateSuccess(SessionDescription description) {
    }

    @Override public void onSetSuccess() {
    }

    @Override public void onCreateFailure(String error) {
    }

    @Override public void onSetFailure(String error) {
    }
}
