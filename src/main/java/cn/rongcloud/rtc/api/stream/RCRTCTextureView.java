/*
 * Plain TextureView with only the two standard constructors, given its own type so video input
 * streams accept it through setTextureView.
 */
package cn.rongcloud.rtc.api.stream;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Texture target for hosts that draw video themselves (e.g. a Flutter texture).
 */
public class RCRTCTextureView extends TextureView {

    public RCRTCTextureView(Context context) {
        super(context);
    }

    public RCRTCTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
