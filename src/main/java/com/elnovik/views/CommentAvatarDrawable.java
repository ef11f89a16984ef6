/*
 * Draws the avatar's bitmap as a centre-cropped circle inside a ring stroked in the app colour
 * and, when an icon is given, a filled circle in the bottom-right corner of the bounds with the
 * icon inset inside it. The constructor sets up the shader and paints once. draw works out all
 * geometry from the current bounds on each call and points the shader at the circle through a
 * reused matrix. Alpha reaches all three paints, while the colour filter reaches only the picture.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.elnovik.utilities.CommonUtilities;

/**
 * A commenter's round avatar in a ring of the colour of the app the commenter reads, with that
 * app's icon in a small circle at the bottom end.
 */
public class CommentAvatarDrawable extends Drawable {

    /**
     * Its bitmap feeds the shader, and its intrinsic size is this drawable's intrinsic size.
     */
    private final BitmapDrawable avatar;
    @Nullable
    private final Drawable appIcon;
    private final Paint avatarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private final float ringWidth;

    public CommentAvatarDrawable(Context context, BitmapDrawable avatar, @Nullable Drawable appIcon, int appColor) {
        this.avatar = avatar;
        this.appIcon = appIcon;
        ringWidth = CommonUtilities.getSizeInDp(context, 2);

        Bitmap bitmap = avatar.getBitmap();
        // Without a bitmap no shader is set, and draw then skips the picture but still draws the
        // ring and icon.
        if (bitmap != null) {
            avatarPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        // A stroke is centred on its path, so the ring's outer edge lies half a ring width inside
        // the bounds.
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(appColor);
        iconBackgroundPaint.setColor(appColor);
    }

    @Override
    public int getIntrinsicWidth() {
        return avatar.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return avatar.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The smaller side lets the circle fit in non-square bounds; empty bounds draw nothing.
        float size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) {
            return;
        }
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // For size 100 and a ring width of 4, the radius is 46, so the picture fills 46 and the
        // ring covers 44 to 48 from the centre.
        float radius = size / 2f - ringWidth;

        Bitmap bitmap = avatar.getBitmap();
        // A zero-sized bitmap would make the scale divide by zero.
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Centre-crop the picture into the circle.
            float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
            // With radius 46 and a 200×100 bitmap, the scale is max(0.46, 0.92) = 0.92, giving
            // 184×92. The translation centres it, so the circle cuts off the sides.
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            // A BitmapShader samples in canvas coordinates, so the matrix must also carry the move
            // to the circle's position.
            avatarPaint.getShader().setLocalMatrix(shaderMatrix);
            canvas.drawCircle(cx, cy, radius, avatarPaint);
        }
        // The ring is drawn after the picture so it covers the picture's edge.
        canvas.drawCircle(cx, cy, radius, ringPaint);

        if (appIcon != null) {
            // The badge's diameter is a third of the avatar size, and it touches the right and
            // bottom edges; for size 90 the radius is 15.
            float iconRadius = size / 6f;
            float iconCx = bounds.right - iconRadius;
            float iconCy = bounds.bottom - iconRadius;
            canvas.drawCircle(iconCx, iconCy, iconRadius, iconBackgroundPaint);
            // The inset is 30% of the radius, truncated: for a radius of 15 it is 4, leaving a
            // 22-pixel box for the icon.
            int inset = (int) (iconRadius * 0.3f);
            appIcon.setBounds((int) (iconCx - iconRadius) + inset, (int) (iconCy - iconRadius) + inset,
                    (int) (iconCx + iconRadius) - inset, (int) (iconCy + iconRadius) - inset);
            appIcon.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // The icon drawable is not given this alpha.
        avatarPaint.setAlpha(alpha);
        ringPaint.setAlpha(alpha);
        iconBackgroundPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the picture is filtered; the ring, badge and icon keep their colours.
        avatarPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Everything outside the circles stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
