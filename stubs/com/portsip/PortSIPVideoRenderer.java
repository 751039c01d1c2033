// Stand-in for the vendor SIP engine SDK (not available from any registry): keeps the state later calls read back and reports the events the real engine would send; no network, no media.
package com.portsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Surface a video stream would be drawn on. Nothing is drawn: the stand-in has no media.
 */
public class PortSIPVideoRenderer extends SurfaceView {

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    private ScalingType scalingType = ScalingType.SCALE_ASPECT_BALANCED;

    public PortSIPVideoRenderer(Context context) {
        super(context);
    }

    public PortSIPVideoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScalingType(ScalingType scalingType) {
        // A null type keeps the current one
        if (scalingType != null) {
            this.scalingType = scalingType;
        }
    }

    // Frees the (absent) frame buffers; the view itself stays usable
    public void release() {
    }
}
