package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

/**
 * A ring around a badge that shows how far the user is towards the badge's next level: a faint
 * full circle with an arc over it, starting at the top and going clockwise.
 */
public class CircularProgressDrawable extends Drawable {

    private final float progress;
    private final Paint trackPaint;
    private final Paint progressPaint;
    private final float strokeWidth;
    private final RectF arcBounds = new RectF();
    private int wrappedWidth;
    private int wrappedHeight;

    /**
     * @param progress from 0 to 1; values outside are clamped
     */
    public CircularProgressDrawable(Context context, float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        strokeWidth = CommonUtilities.getSizeInDp(context, 4);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.widget_disabled));

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.accent));
    }

    /**
     * The size of the badge inside the ring. The ring's own size is the badge's plus room for the
     * stroke on each side.
     */
    public void setWrappedImageDimensions(int width, int height) {
        wrappedWidth = width;
        wrappedHeight = height;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrappedWidth > 0 ? wrappedWidth + (int) (strokeWidth * 4) : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return wrappedHeight > 0 ? wrappedHeight + (int) (strokeWidth * 4) : -1;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height()) - strokeWidth;
        if (size <= 0) {
            return;
        }
        float left = bounds.exactCenterX() - size / 2f;
        float top = bounds.exactCenterY() - size / 2f;
        arcBounds.set(left, top, left + size, top + size);
        canvas.drawOval(arcBounds, trackPaint);
        canvas.drawArc(arcBounds, -90f, 360f * progress, false, progressPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        trackPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        trackPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
