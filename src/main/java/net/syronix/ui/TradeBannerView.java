/*
 * Banner view subclass that adds no behaviour: its constructor and touch handler forward to the
 * parent unchanged.
 */
package net.syronix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.syronix.finteza.banner.FintezaBannerView;

public final class TradeBannerView extends FintezaBannerView {

    public TradeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
