// Stand-in for the WebRTC engine, whose native code cannot load on this JVM: only the members
// that the app calls, doing the bookkeeping of the real ones without media or network.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    /**
     * The context is ignored here; the real factory uses it for hardware decoding.
     */
    public DefaultVideoDecoderFactory(EglBase.Context context) {
    }
}
