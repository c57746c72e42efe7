// Stand-in for the WebRTC engine, whose native code cannot load on this JVM: only the members
// that the app calls, doing the bookkeeping of the real ones without media or network.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A plain SurfaceView that keeps the renderer settings; it draws no frames. */
public class SurfaceViewRenderer extends SurfaceView {
    public EglBase.Context eglContext;
    public RendererCommon.ScalingType scalingType;
    public boolean hardwareScaler;
    public int frames;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * The events are ignored here, so onFirstFrameRendered never fires as it does in the real
     * renderer.
     */
    public void init(EglBase.Context context, RendererCommon.RendererEvents events) {
        this.eglContext = context;
    }

    public void setScalingType(RendererCommon.ScalingType type) {
        this.scalingType = type;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        this.hardwareScaler = enabled;
    }

    public void clearImage() {
        frames = 0;
    }
}
