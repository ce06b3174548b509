/*
 * Draws a centred row of dots, one per page, with the active page in black and the rest in grey.
 * The setters store the new index or count and invalidate the view to redraw it. An active index
 * outside the range leaves every dot grey.
 */
package net.syronix.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.syronix.economiccalendar.R;

public final class PageIndicator extends View {

    @SuppressWarnings("unused")
    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("unused")
    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int number = pageCount;
        // Each dot is 2r wide and each gap is 2r, so four dots of radius 5 span 40 + 30 = 70
        // pixels. A count of 0 or less draws nothing.
        float circlesWidth = 2 * number * radius + (2 * radius) * (number - 1);

        for (int i = 0; i < number; ++i) {
            // Centre of dot i measured from the row's left edge: dots sit 4r apart, plus r to
            // reach the first centre.
            float shift = i * 4 * radius + radius;
            if (i == activePage) {
                paint.setColor(Color.BLACK);
            } else {
                paint.setColor(Color.GRAY);
            }
            canvas.drawCircle((getWidth() - circlesWidth) / 2.0f + shift, getHeight() / 2.0f, radius, paint);
        }
    }

    private final float radius = getResources().getDimension(R.dimen.page_control_radius);
    private final Paint paint = new Paint();
    private int activePage;
    private int pageCount = 4;

    public final void setActivePage(int page) {
        activePage = page;
        invalidate();
    }

    public final void setPageCount(int count) {
        pageCount = count;
        invalidate();
    }
}
