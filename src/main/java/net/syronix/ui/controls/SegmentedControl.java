/*
 * Horizontal container that paints a rounded accent outline, separators between children and a
 * filled background behind each selected child, then lets the children draw on top. setSelection
 * selects only the child at the given index; an index out of range leaves none selected. The Paint
 * is static, so all instances share it, and dispatchDraw resets its colour and style on every
 * pass.
 */
package net.syronix.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import net.syronix.economiccalendar.R;

public final class SegmentedControl extends LinearLayout {

	public SegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint.setAntiAlias(true);

		radius = getResources().getDimensionPixelSize(R.dimen.segment_control_radius);
		border = getResources().getDimensionPixelSize(R.dimen.segment_control_border);

		color = getResources().getColor(R.color.colorAccent);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
        boolean rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        // Insetting by half the stroke width keeps the whole outline inside the view bounds.
        canvas.drawRoundRect(border / 2, border / 2, getWidth() - border / 2, getHeight() - border / 2, radius, radius, paint);

        paint.setStyle(Paint.Style.FILL);

        final int childCount = getChildCount();

        // draw separator lines
        for (int i = 1; i < childCount; ++i) {
            // With three children, left-to-right uses children 1 and 2 and right-to-left uses
            // children 1 and 0. Each line is drawn at the chosen child's left edge.
            View child = getChildAt(rtl ? childCount - i - 1 : i);
            canvas.drawLine(child.getX(), child.getY(),
                            child.getX(), child.getY() + child.getHeight(), paint);
        }

        // draw selection
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child.isSelected()) {
                // rounded selection background; the clips end with it, so children draw whole
                int saved = canvas.save();
                canvas.clipRect(0, 0, getWidth(), getHeight());
                canvas.drawRoundRect(child.getX(), child.getY(),
                                     child.getX() + child.getWidth(), child.getY() + child.getHeight(), radius , radius, paint);

                // square corners except at the control's rounded ends
                canvas.clipRect(radius, 0, getWidth() - radius, getHeight());
                canvas.drawRect(child.getX(), child.getY(),
                                child.getX() + child.getWidth(), child.getY() + child.getHeight(), paint);
                canvas.restoreToCount(saved);
            }
        }

		// Called last so the child views paint over the outline and the selection.
		super.dispatchDraw(canvas);
	}

	public final void setSelection(int index) {
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View view = getChildAt(i);
			view.setSelected(i == index);
		}

		invalidate();
	}

	public static final class Companion {
		private Companion() {}
	}

	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	public static final Companion companion = new Companion();

	private final int color;
	private final float radius;
	private final float border;
	private static final Paint paint = new Paint();
}
