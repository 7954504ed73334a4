package core;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.solrarex.pingtool.R;

/**
 * The floating status bubble that PingService adds over other apps: layout_value holds the latest
 * time (txt_value_ping) and its unit (txt_don_vi).
 */
public class OverlayView extends FrameLayout {

    public OverlayView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_overlay, this, true);
    }
}
