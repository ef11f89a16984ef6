package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Glide transformation that scales the image to fill the target and keeps its top part: like a
 * center crop horizontally, but nothing is cut from the top. Without large-image support the result
 * uses the 16-bit RGB_565 format, half the memory.
 */
public class TopCrop extends BitmapTransformation {

    private final boolean canDisplayLargeImages;

    public TopCrop(Context context) {
        this(context, true);
    }

    public TopCrop(Context context, boolean canDisplayLargeImages) {
        super(context);
        this.canDisplayLargeImages = canDisplayLargeImages;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        if (width == outWidth && height == outHeight) {
            return toTransform;
        }

        float scale;
        float dx = 0;
        if (width * outHeight > outWidth * height) {
            // Wider than the target: fill the height and cut both sides equally.
            scale = (float) outHeight / (float) height;
            dx = (outWidth - width * scale) * 0.5f;
        } else {
            // Taller than the target: fill the width and cut only from the bottom.
            scale = (float) outWidth / (float) width;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((int) (dx + 0.5f), 0);

        Bitmap.Config config = canDisplayLargeImages || toTransform.hasAlpha()
                ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap result = pool.get(outWidth, outHeight, config);
        if (result == null) {
            result = Bitmap.createBitmap(outWidth, outHeight, config);
        }
        TransformationUtils.setAlpha(toTransform, result);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, matrix, new Paint(TransformationUtils.PAINT_FLAGS));
        return result;
    }

    @Override
    public String getId() {
        return "TopCrop.com.elnovik.utilities" + (canDisplayLargeImages ? ".large" : ".small");
    }
}
