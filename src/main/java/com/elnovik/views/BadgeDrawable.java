/*
 * Builds layered badge images. A main badge bitmap is chosen from the badge type and owned level.
 * It is optionally paired with a circular progress ring, or placed between back and front decay
 * images when the badge is dusty. Reader badges may use a dedicated drawable looked up by name
 * from the subsystem and level. Otherwise they use a level bitmap with the subsystem logo, cropped
 * to a circle, drawn on top. Images load through Glide's FutureTarget.get(), which blocks the
 * calling thread until each load finishes. getAsBitmap flattens the assembled layers onto a white
 * bitmap.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class BadgeDrawable extends LayerDrawable {

    public BadgeDrawable(Drawable[] layers) {
        super(layers);
    }

    public static Drawable[] layersFromBadge(@NonNull Context context, @NonNull Badge badge,
                                             @Nullable UserProfile userProfile, int width,
                                             boolean canShowProgress) {
        boolean isSuperfan =  Badge.TYPE_SUPERFAN.equals(badge.badgeType);

        // The ring applies only to non-superfan badges with a profile, below level 3, and not
        // dusty; a level-3 or dusty badge never gets one.
        boolean shouldShowProgress = !isSuperfan && userProfile != null && badge.ownedLevel < 3 && !badge.dusty;

        boolean hasPredefinedWidth = width > 0;

        ArrayList<Drawable> layers = new ArrayList<>(4);

        // A width of zero or less falls back to the badge_radius dimension, read in pixels and
        // truncated to int.
        width = hasPredefinedWidth ? width : (int) context.getResources().getDimension(R.dimen.badge_radius);
        int padding = 0;
        if (shouldShowProgress) {
            // The 16dp and 8dp sizes are summed and taken off the width to leave room for the
            // ring. The width is reduced even when the caller later suppresses the ring with
            // canShowProgress.
            padding = CommonUtilities.getSizeInDp(context, 16) + CommonUtilities.getSizeInDp(context, 8);
            width = width - padding;
        }

        Drawable mainDrawable = getMainBadgeDrawable(context, badge, width);
        layers.add(mainDrawable);

        if (shouldShowProgress && canShowProgress) {
            float progress = badge.getProgress(userProfile);
            CircularProgressDrawable progressDrawable = new CircularProgressDrawable(context, progress);
            // The ring is sized from the main image's intrinsic dimensions, not from the reduced
            // width.
            progressDrawable.setWrappedImageDimensions(mainDrawable.getIntrinsicWidth(),
                    mainDrawable.getIntrinsicHeight());
            layers.add(progressDrawable);
        } else if (badge.dusty) {
            try {
                BitmapDrawable decayBack = new BitmapDrawable(context.getResources(),
                        Glide.with(context)
                            .load(getDecayBackResource(badge))
                            .asBitmap()
                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get());

                BitmapDrawable decayFront = new BitmapDrawable(context.getResources(),
                        Glide.with(context)
                                .load(getDecayFrontResource(badge))
                                .asBitmap()
                                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .get());

                // Inserting at index 0 puts the back image beneath the main badge, and appending
                // puts the front image over it; the final order is back, main, front.
                layers.add(0, decayBack);
                layers.add(decayFront);
            } catch (InterruptedException e) {
                // Both loads finish before either layer is added, so if either is interrupted or
                // fails, neither decay layer appears and only the main layer is returned.
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        // Converts the list to the array LayerDrawable needs, with one to three entries depending
        // on the branch taken.
        Drawable range[] = new Drawable[layers.size()];

        range = layers.toArray(range);
        return range;
    }

    public static Drawable getMainBadgeDrawable(Context context, Badge badge, int width) {
        int resId = R.drawable.ic_empty_badge;

        // If the reader builder returns null, resId stays the empty-badge icon; the per-level
        // reader icons from getBadgeResId are not used here.
        if (badge.badgeType.equals(Badge.TYPE_READER)) {
            Drawable drawable = getReaderBadgeDrawable(context, badge, width);
            if (drawable != null) {
                return drawable;
            }
            // Fallback
        } else if (badge.badgeType.equals(Badge.TYPE_SUPERFAN)) {
            resId = UserProfileManager.getInstance(context).getSuperfanDrawableResourceId(badge);
            // Zero means UserProfileManager has no drawable for this superfan badge.
            if (resId == 0) {
                // Fallback
                resId = R.drawable.ic_empty_badge;
            }
        } else {
            resId = getBadgeResId(badge);
        }

        Bitmap bitmap = null;
        try {
            bitmap = Glide.with(context)
                    .load(resId)
                    .asBitmap()
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        BitmapDrawable mainDrawable = new BitmapDrawable(context.getResources(), bitmap);
        // With CENTER gravity the bitmap is drawn at its own size in the middle of the layer's
        // bounds instead of being stretched to fill them.
        mainDrawable.setGravity(Gravity.CENTER);
        return mainDrawable;
    }

    public static Drawable getMainBadgeDrawable(Context context, Badge badge) {
        // Passes width 0; of the three branches, only the reader path receives the width.
        return getMainBadgeDrawable(context, badge, 0);
    }


    @DrawableRes
    public static int getDecayFrontResource(Badge badge) {
        // Superfan is always gold. Otherwise level 1 maps to sand and level 2 to ice, and any
        // other level, including 0 and 3, maps to gold.
        return badge.isSuperFan() ?
                R.drawable.decay_gold_front :
                (badge.ownedLevel == 1 ? R.drawable.decay_sand_front :
                        (badge.ownedLevel == 2 ? R.drawable.decay_ice_front :
                                R.drawable.decay_gold_front));

    }

    @DrawableRes
    public static int getDecayBackResource(Badge badge) {
        // Uses the same mapping as the front resource, so the back and front decay layers always
        // come from one set.
        return badge.isSuperFan() ?
                R.drawable.decay_gold_back :
                (badge.ownedLevel == 1 ? R.drawable.decay_sand_back :
                        (badge.ownedLevel == 2 ? R.drawable.decay_ice_back :
                                R.drawable.decay_gold_back));
    }

    @DrawableRes
    public static int getBadgeResId(Badge badge) {
        // Types other than commenter, editor and reader, and levels outside 1 to 3, keep the
        // empty-badge icon.
        int resId = R.drawable.ic_empty_badge;
        if (badge.badgeType.equals(Badge.TYPE_COMMENTER)) {
            if (badge.ownedLevel == 1) {
                resId = R.drawable.ic_badge_debater_bronze;
            }

            if (badge.ownedLevel == 2) {
                resId = R.drawable.ic_badge_debater_silver;
            }

            if (badge.ownedLevel == 3) {
                resId = R.drawable.ic_badge_debater_gold;
            }
        } else if (badge.badgeType.equals(Badge.TYPE_EDITOR)) {
            if (badge.ownedLevel == 1) {
                resId = R.drawable.ic_badge_tagger_bronze;
            }

            if (badge.ownedLevel == 2) {
                resId = R.drawable.ic_badge_tagger_silver;
            }

            if (badge.ownedLevel == 3) {
                resId = R.drawable.ic_badge_tagger_gold;
            }
        } else if (badge.badgeType.equals(Badge.TYPE_READER)) {
            if (badge.ownedLevel == 1) {
                resId = R.drawable.ic_badge_scholar_bronze;
            }

            if (badge.ownedLevel == 2) {
                resId = R.drawable.ic_badge_scholar_silver;
            }

            if (badge.ownedLevel == 3) {
                resId = R.drawable.ic_badge_scholar_gold;
            }
        }
        return resId;
    }

    public static Drawable getReaderBadgeDrawable(Context context, Badge badge, int width) {
        try {
            String subsystem = badge.subsystem;
            if (TextUtils.isEmpty(subsystem)) {
                subsystem = "root";
            }

            // The subsystem name is lowercased with the US locale so results do not depend on the
            // device language, and spaces become underscores. For example, "Data Science" becomes
            // data_science and selects the asset logos/data_science.png.
            subsystem = subsystem.toLowerCase(Locale.US).replaceAll(" ", "_");
            int resId = R.drawable.ic_empty_badge;

            int dedicatedBadgeAssetId = getDedicatedScholarResourceId(context, badge);
            // A dedicated drawable is returned on its own, with no logo overlay, and skips the
            // level mapping below.
            if (dedicatedBadgeAssetId != 0) {
                resId = dedicatedBadgeAssetId;

                Bitmap bitmap = Glide.with(context)
                        .load(resId)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                drawable.setGravity(Gravity.CENTER);
                return drawable;
            } else if (badge.ownedLevel == 1) {
                resId = R.drawable.ic_badge_scholar_bronze;
            } else if (badge.ownedLevel == 2) {
                resId = R.drawable.ic_badge_scholar_silver;
            } else if (badge.ownedLevel == 3) {
                resId = R.drawable.ic_badge_scholar_gold;
            }

            Bitmap base = Glide.with(context)
                    .load(resId)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();
            BitmapDrawable baseDrawable = new BitmapDrawable(context.getResources(), base);
            baseDrawable.setGravity(Gravity.CENTER);
            // Level 1 or above overlays the logo, cropped to the base badge's height, on the base.
            // A level of 0 or below ignores the loaded base and shows only the empty-badge icon. A
            // level above 3 keeps the empty icon as its base but still gets a logo.
            if (badge.ownedLevel >= 1) {
                InputStream is = context.getResources().getAssets().open(String.format("logos/%s.png", subsystem));
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                bitmap = getCircularCroppedBitmap(context, bitmap, base.getHeight());
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                drawable.setGravity(Gravity.CENTER);
                return new LayerDrawable(new Drawable[]{baseDrawable, drawable});
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_empty_badge);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                drawable.setGravity(Gravity.CENTER);
                return new LayerDrawable(new Drawable[]{drawable});
            }

        } catch (IOException e) {
            // A missing logo asset or a failed load ends in returning null, which
            // getMainBadgeDrawable replaces with the empty-badge icon.
            LogUtils.LOGE("BadgeDrawable", e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds the name prefix_subsystem_scholar_level and resolves it as a drawable. For example,
     * ic_badge, "Data Science" and level 2 give ic_badge_data_science_scholar_silver. Levels other
     * than 2 and 3 use bronze. The result is 0 when the subsystem is empty, the level is 0, or no
     * drawable has that name.
     */
    private static int getDedicatedResourceId(String filePrefix, Context context, Badge badge) {
        int resId = 0;
        String subsystem = badge.getSubsystem();
        if (!TextUtils.isEmpty(subsystem)) {
            if (badge.ownedLevel != 0) {
                subsystem = subsystem.toLowerCase(Locale.US).replaceAll(" ", "_");
                String levelName = "bronze";
                if (badge.ownedLevel == 2) {
                    levelName = "silver";
                } else if (badge.ownedLevel == 3) {
                    levelName = "gold";
                }
                String resName = String.format("%1$s_%2$s_scholar_%3$s", filePrefix, subsystem, levelName);
                resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
            }
        }

        return resId;
    }

    public static int getDedicatedScholarResourceId(Context context, Badge badge) {
        return getDedicatedResourceId("ic_badge", context, badge);
    }

    public static int getDedicatedCommentScholarResourceId(Context context, Badge badge) {
        return getDedicatedResourceId("ic_comment", context, badge);

    }

    /**
     * Scales the image to an outerSize square and fills a centred circle whose diameter is 70
     * percent of outerSize. The image is drawn with SRC_IN so that only pixels over the circle
     * survive, then a 2dp white ring is stroked on the same circle. For example, outerSize 100
     * gives a circle of radius 35 centred at (50,50). The grey fill only acts as the mask, since
     * SRC_IN replaces it with the image.
     */
    public static Bitmap getCircularCroppedBitmap(Context context, Bitmap base, int outerSize) {
        base = Bitmap.createScaledBitmap(base, outerSize, outerSize, false);
        int size = (int) (outerSize * 0.7);
        int stroke = CommonUtilities.getSizeInDp(context, 2);
        Bitmap bitmap = Bitmap.createBitmap(outerSize, outerSize,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFF424242);
        canvas.drawCircle(outerSize / 2, outerSize / 2, size / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(base, 0, 0, paint);
        // The xfermode is cleared so that the ring is drawn normally over the cropped image rather
        // than masked.
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(stroke);
        canvas.drawCircle(outerSize / 2, outerSize / 2, size / 2, paint);

        return bitmap;
    }

    /**
     * Uses the layers' intrinsic size, and the white fill makes any transparent areas white in the
     * result.
     */
    public Bitmap getAsBitmap() {
        // Render the layers onto a white bitmap.
        Bitmap bitmap = Bitmap.createBitmap(
                getIntrinsicWidth(), getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

}
