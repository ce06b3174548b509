package app.feed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

/**
 * Paints a solid color over the status bar area, leaving out the display cutout on each side.
 */
public final class InsetsDrawable extends Drawable {
    private final Paint paint;
    private final int color;
    private final Insets statusBarInsets;
    private final Insets cutoutInsets;

    public InsetsDrawable(WindowInsets insets, int color) {
        super();
        this.color = color;
        this.paint = new Paint();
        // Insets are read only once, here, so a change in insets needs a new drawable; the bounds
        // width is read again on every draw.
        Insets statusBars = insets.getInsets(WindowInsets.Type.statusBars());
        Intrinsics.checkNotNullExpressionValue(statusBars, "getInsets(...)");
        this.statusBarInsets = statusBars;
        Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(cutout, "getInsets(...)");
        this.cutoutInsets = cutout;
        paint.setColor(color);
    }

    /**
     * Draw in its bounds (set via setBounds) respecting optional effects such as alpha (set via setAlpha) and color filter (set via setColorFilter).
     *
     * @param canvas The canvas to draw into
     */
    @Override
    public void draw(Canvas canvas) {
        // Width 1080 with a 40 px left cutout and no right cutout gives x from 40 to 1080.
        float left = cutoutInsets.left * 1.0F;
        float right = (this.getBounds().width() - cutoutInsets.right) * 1.0F;
        canvas.drawRect(left, statusBarInsets.top * 1.0F, right, statusBarInsets.bottom * 1.0F, paint);
    }

    /**
     * @return The opacity class of the Drawable.
     */
    @Override
    public int getOpacity() {
        // Reported as translucent whatever the color, so the views behind it are still drawn.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Specify an alpha value for the drawable. 0 means fully transparent, and 255 means fully opaque.
     *
     * @param alpha the new alpha.
     */
    @Override
    public void setAlpha(int alpha) {
        // Paint.setAlpha replaces the alpha of the constructor color instead of scaling it.
        this.paint.setAlpha(alpha);
    }

    /**
     * Specify an optional color filter for the drawable.
     * <p>
     * If this Drawable does not apply or use a color filter, the filter is ignored. Pass null to remove an existing color filter.
     *
     * @param colorFilter An object that can apply a color filter to the drawable.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
