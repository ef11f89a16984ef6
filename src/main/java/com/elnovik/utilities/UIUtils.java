/*
 * Static helpers for Android views used across the app. They cover orientation, SDK-level and
 * preference-driven mode checks; tinting of image views, backgrounds and compound drawables;
 * margin and padding setters that pass every size through CommonUtilities.getSizeInDp; spannable
 * builders for count and title labels and read-more truncation; and bitmap and drawable factories.
 * Toolbar, keyboard and list-row animation helpers are also here. The class has no fields, so
 * calls share no state. Most view helpers change the passed view or its layout params in place and
 * return nothing, while the factory methods return objects the caller must attach.
 */
package com.elnovik.utilities;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;

import java.util.ArrayList;

public class UIUtils {

    public static boolean isLandscape(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Landscape always reports mode 1, whatever is stored; otherwise the stored list_mode integer
     * is read, with 0 passed as the fallback. Because isCollapseMode treats mode 1 as collapsed,
     * landscape is always collapsed.
     */
    public static int getListMode(Context ctx) {
        return (isLandscape(ctx)) ? 1 : SharedPreference.readInteger("list_mode", 0);
    }

    public static boolean isCollapseMode(Context ctx) {
        return getListMode(ctx) == 1;
    }

    public static boolean isLollipopAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Scales only the HSL lightness by 0.8 and keeps hue and saturation, so a lightness of 0.5
     * becomes 0.4, and black (lightness 0) stays black.
     */
    public static int getDarkerColor(int color) {
        final float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[2] = (float) (hsl[2] * 0.8);
        return ColorUtils.HSLToColor(hsl);
    }

    /**
     * Only a nine-patch background is tinted; SRC_IN keeps its alpha shape and replaces its
     * colors, and any other background type is left untouched.
     */
    public static void tintNinePatch(View v, int color) {
        if (v.getBackground() instanceof NinePatchDrawable) {
            NinePatchDrawable drawable = (NinePatchDrawable) v.getBackground();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void tintImageView(ImageView v, int color) {
        if (v != null) {
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a color state list from resources so the tint follows the view's state. ImageViews
     * get the tinted drawable set back; TextViews get all four compound drawables retinted and
     * reinstalled. Other view types are ignored.
     */
    public static void tintViewWithColorStateList(View v, @ColorRes int colorStateListResId) {
        if (v instanceof ImageView) {
            Drawable d = tintDrawableWithColorStateList(v.getContext(), ((ImageView) v).getDrawable(), colorStateListResId);
            if (d != null) {
                ((ImageView) v).setImageDrawable(d);
            }
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // getCompoundDrawables returns left, top, right and bottom in that order; empty slots
            // are null and stay null through the tint helper.
            Drawable left = tintDrawableWithColorStateList(v.getContext(), tv.getCompoundDrawables()[0], colorStateListResId);
            Drawable top = tintDrawableWithColorStateList(v.getContext(), tv.getCompoundDrawables()[1], colorStateListResId);
            Drawable right = tintDrawableWithColorStateList(v.getContext(), tv.getCompoundDrawables()[2], colorStateListResId);
            Drawable bottom = tintDrawableWithColorStateList(v.getContext(), tv.getCompoundDrawables()[3], colorStateListResId);

            // This call resets each drawable's bounds to its intrinsic size, so any custom sizing
            // set earlier is lost.
            tv.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    /**
     * Returns null for a null drawable. Otherwise it wraps the drawable through DrawableCompat so
     * tint lists work on older platforms, then sets SRC_IN tint mode and the resolved color state
     * list. The caller must install the returned drawable, because the original reference may not
     * carry the tint.
     */
    @Nullable
    public static Drawable tintDrawableWithColorStateList(Context context, Drawable drawable, @ColorRes int colorStateListResId) {

        Drawable wrappedDrawable;

        if (drawable == null) {
            wrappedDrawable = null;
        } else {
            wrappedDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN);
            ColorStateList colorStateList = ContextCompat.getColorStateList(context, colorStateListResId);
            DrawableCompat.setTintList(wrappedDrawable, colorStateList);
        }
        return wrappedDrawable;
    }

    /**
     * Tints each of the TextView's four compound drawable slots in place; tintDrawable skips the
     * null slots.
     */
    public static void tintDrawables(TextView v, int color) {
        for (int i = 0; i < v.getCompoundDrawables().length; i++) {
            tintDrawable(v.getCompoundDrawables()[i], color);
        }
    }

    public static void tintDrawable(@Nullable Drawable drawable, int color) {
        if (drawable != null) {
            // mutate gives this drawable its own state, so the color filter does not spread to
            // other drawables loaded from the same resource.
            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds a 500 ms horizontal shake of 20 pixels each way but does not start it. Keyframes fall
     * at 0, 50, 130, 370, 450 and 500 ms, with translationX at 0, -20, +20, -20, +20 and 0, so the
     * view ends where it began.
     */
    public static ObjectAnimator nope(View view) {
        int delta = 20;
        PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0),
                Keyframe.ofFloat(.10f, -delta),
                Keyframe.ofFloat(.26f, delta),
                Keyframe.ofFloat(.74f, -delta),
                Keyframe.ofFloat(.90f, delta),
                Keyframe.ofFloat(1f, 0)
        );
        return ObjectAnimator.ofPropertyValuesHolder(view, pvhTranslateX).setDuration(500);
    }

    /**
     * Writes the same value to the left and right margins; views whose layout params carry no
     * margins are left unchanged. The params are changed in place, so the new margins show on the
     * next layout pass.
     */
    public static void setSidesMargin(View v, int sideMargin) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            int margin = CommonUtilities.getSizeInDp(v.getContext(), sideMargin);
            ((ViewGroup.MarginLayoutParams) params).rightMargin = margin;
            ((ViewGroup.MarginLayoutParams) params).leftMargin = margin;
        }
    }

    /**
     * The side is chosen by app language, not layout direction: a Hebrew app gets a right margin,
     * any other gets a left one. The other side is not reset.
     */
    public static void setStartMargin(Context context, View v, int startMargin) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            int margin = CommonUtilities.getSizeInDp(context, startMargin);
            if (ElnoVikApplication.isHebrewApp()){
                ((ViewGroup.MarginLayoutParams) params).rightMargin = margin;
            }else {
                ((ViewGroup.MarginLayoutParams) params).leftMargin = margin;
            }
        }
    }

    public static void setBottomMargin(View v, int bottomMargin) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            int margin = CommonUtilities.getSizeInDp(v.getContext(), bottomMargin);
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = margin;
        }
    }

    public static void setTopMargin(View v, int topMargin) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            int margin = CommonUtilities.getSizeInDp(v.getContext(), topMargin);
            ((ViewGroup.MarginLayoutParams) params).topMargin = margin;
        }
    }

    /**
     * Left and right padding get the same value, and the current top and bottom are kept.
     */
    public static void setSidePadding(View v, int horPadding) {
        int padding = CommonUtilities.getSizeInDp(v.getContext(), horPadding);
        v.setPadding(padding, v.getPaddingTop(), padding, v.getPaddingBottom());
    }

    public static void setPadding(View v, int padding) {
        int p = CommonUtilities.getSizeInDp(v.getContext(), padding);
        v.setPadding(p, p, p, p);
    }

    /**
     * Resolves the string resource and delegates; the count becomes the scaled title part of the
     * label.
     */
    public static Spannable getCountAndTextSpannable(Context context, int count, @StringRes int stringId, boolean mustAddNewLIne, float scaleFactor) {
        return getCountAndTextSpannable(count, context.getString(stringId), mustAddNewLIne, scaleFactor);
    }

    public static void setPaddingTop(View v, int paddingTop) {
        int padding = CommonUtilities.getSizeInDp(v.getContext(), paddingTop);
        v.setPadding(v.getPaddingLeft(), padding, v.getPaddingRight(), v.getPaddingBottom());
    }

    public static void setPaddingBottom(View v, int paddingBottom) {
        int padding = CommonUtilities.getSizeInDp(v.getContext(), paddingBottom);
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), padding);
    }

    public static Spannable getCountAndTextSpannable(int count, String text, boolean mustAddNewLIne, float scaleFactor) {
        return getTitleSubtitleSpannable(String.valueOf(count), text, mustAddNewLIne, scaleFactor);
    }

    /**
     * Joins title and subtitle with a newline or a space and scales only the title characters. For
     * title 12, subtitle items and a newline, the text is 12, a line break, then items, with the
     * size span over indices 0 to 2. INCLUSIVE_EXCLUSIVE means text inserted at the start would
     * grow the span and text inserted at its end would not.
     */
    public static Spannable getTitleSubtitleSpannable(String title, String subtitle, boolean mustAddNewLIne, float scaleFactor) {
        String total;
        if (mustAddNewLIne) {
            total = title.concat("\n").concat(subtitle);
        } else {
            total = title.concat(" ").concat(subtitle);
        }
        Spannable metaSpan = new SpannableString(total);
        metaSpan.setSpan(new RelativeSizeSpan(scaleFactor), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return metaSpan;
    }

    /**
     * Returns a new size-by-size ARGB bitmap. The source is scaled to a square without filtering,
     * clipped to a centered circle, then ringed with a white stroke. Non-square sources are
     * stretched, not cropped.
     */
    public static Bitmap getCircularCroppedBitmap(Context context, Bitmap bitmap, int size) {
        bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);

        // radius holds the full diameter and is halved when drawing, so the circle touches all
        // four edges. Integer division means an odd size such as 101 gives a center and radius of
        // 50.
        int radius = size;
        int strokeWidth = CommonUtilities.getSizeInDp(context, 2);

        Bitmap output;
        output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(output);

        // First draw a colored BG
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int color = 0xff424242;
        paint.setColor(color);
        // This draw a round colored BG, replace it with other shapes if you need
        canvas.drawCircle(size / 2, size / 2, radius / 2, paint);
        // Then draw the image over it with SRC_IN which only shows it in the previous drawing's bounds
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // We have to remove Xfermode so we can draw objects over this one if needed
        paint.setXfermode(null);
        // We change style
        paint.setStyle(Paint.Style.STROKE);
        // We set stroke color and width
        color = 0xffffffff;
        paint.setColor(color);

        paint.setStrokeWidth(strokeWidth);
        // Finally, we just draw a circle over the previous ones
        canvas.drawCircle(size / 2, size / 2, radius / 2, paint);

        return output;
    }

    /**
     * getMemoryClass reports the per-app heap limit in megabytes; 192 or more counts as high.
     */
    public static boolean isHighMemoryClass(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        return am.getMemoryClass() >= 192;
    }

    /**
     * Reduces the stored value to two modes: any value other than MODE_NIGHT_NO, MODE_NIGHT_AUTO
     * for example, returns MODE_NIGHT_YES.
     */
    public static int getNightMode() {
        int currentNightMode = SharedPreference.readInteger("night_mode", AppCompatDelegate.MODE_NIGHT_NO);
        currentNightMode = (currentNightMode != AppCompatDelegate.MODE_NIGHT_NO)
                ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO;
        return currentNightMode;
    }

    /**
     * Only direct children are visited, so TextViews inside nested ViewGroups are not tinted.
     */
    public static void tintAllTextViews(ViewGroup viewGroup, int color) {
        if (viewGroup == null || viewGroup.getChildCount() == 0) return;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof TextView) {
                tintDrawables((TextView) v, color);
            }
        }
    }

    /**
     * Looks up the framework's status_bar_height dimension by name; if the platform does not
     * define it, 0 is returned.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Uses the theme's actionBarSize, converted to pixels for the current display. If that
     * attribute does not resolve, it falls back to 48 passed through getSizeInDp.
     */
    public static int getToolbarHeight(Activity activity) {
        final TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        } else {
            return CommonUtilities.getSizeInDp(activity, 48);
        }
    }

    /**
     * CommonUtilities.isRTL decides the end side: left in right-to-left layouts, right otherwise.
     * The opposite side keeps its current padding.
     */
    public static void setEndPadding(View v, int padding) {
        int p = CommonUtilities.getSizeInDp(v.getContext(), padding);
        if (CommonUtilities.isRTL()) {
            v.setPadding(p, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
        } else {
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), p, v.getPaddingBottom());
        }
    }

    /**
     * Null views are ignored. Focus is cleared first so the view does not keep input focus. The
     * keyboard is hidden through this view's window token, so the view needs to be attached.
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            Context context = view.getContext();
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Empty texts and texts of 150 characters or fewer come back unchanged. Longer text is cut to
     * its first 150 characters, then back to the last space, and ends with an ellipsis and the
     * colored read_more string. If that space sits at index 143, the result is characters 0 to
     * 142, then "... " and the label. With no space after index 0, the full text is kept.
     */
    public static Spannable trimToReadMore(String text, Context context) {
        Spannable newText = new SpannableString(text);
        if (!TextUtils.isEmpty(text) && text.length() > 150) {
            String trimmedText = text.substring(0, 150);
            int lastIndex = trimmedText.lastIndexOf(" ");
            if (lastIndex > 0) {
                int readMoreColor = ContextCompat.getColor(context, R.color.read_more);
                String readMore = context.getString(R.string.read_more);
                trimmedText = trimmedText.substring(0, trimmedText.lastIndexOf(" ")).concat("... ").concat(readMore);
                newText = new SpannableString(trimmedText);
                // The color span covers only the read-more label, from total length minus label
                // length to the end.
                newText.setSpan(new ForegroundColorSpan(readMoreColor), trimmedText.length() - readMore.length(), trimmedText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return newText;
    }

    /**
     * Waits for the first global layout, then installs the drawable, sized size by size after
     * getSizeInDp, as the only compound drawable on the right, which clears any left, top or
     * bottom drawables. The listener removes itself, so this runs once.
     */
    public static void resizeRightDrawable(final TextView tv, final int size, @DrawableRes final int drawable) {

        tv.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        int drawableSize = CommonUtilities.getSizeInDp(tv.getContext(), size);
                        Drawable img = ContextCompat.getDrawable(tv.getContext(), drawable);
                        img.setBounds(0, 0, drawableSize, drawableSize);
                        // setCompoundDrawables keeps the bounds set above instead of the
                        // drawable's intrinsic size.
                        tv.setCompoundDrawables(null, null, img, null);
                        tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * On Android N and later, legacy mode gives the same paragraph handling as the older
     * single-argument call.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Does nothing unless both a toolbar and a support action bar exist. The title goes on the
     * action bar, and a title resource of 0 leaves it empty. The back arrow icon is set only when
     * showHomeAsBack is true.
     */
    public static void initToolbar(BaseActivity baseActivity, Toolbar toolBar, @StringRes int title, boolean showHomeAsBack) {
        if (toolBar != null && baseActivity.getSupportActionBar() != null) {
            toolBar.setTitle("");
            baseActivity.getSupportActionBar().setHomeButtonEnabled(showHomeAsBack);
            baseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsBack);
            if (showHomeAsBack) {
                baseActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            }
            if (title != 0) {
                baseActivity.getSupportActionBar().setTitle(baseActivity.getString(title));
            } else {
                baseActivity.getSupportActionBar().setTitle("");
            }
        }
    }

    /**
     * Fades the row background from the given color at alpha 10 of 255 to target over 2000 ms.
     * Transient state is raised so RecyclerView does not recycle the row during the animation, and
     * it is cleared on end or cancel.
     */
    public static void animateListItemForeground(Context context, final RecyclerView.ViewHolder holder, int color, int target) {
        if (!ViewCompat.hasTransientState(holder.itemView)) {
            ViewCompat.setHasTransientState(holder.itemView, true);
        }
        color = ColorUtils.setAlphaComponent(color, 10);
        // ObjectAnimator finds setBackgroundColor from the property name, and ArgbEvaluator blends
        // each channel, alpha included.
        ValueAnimator colorAnim = ObjectAnimator.ofObject(holder.itemView, "backgroundColor", new ArgbEvaluator(), color, target).setDuration(2000);
        colorAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewCompat.setHasTransientState(holder.itemView, false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                ViewCompat.setHasTransientState(holder.itemView, false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        colorAnim.start();
    }

    /**
     * Null or empty lists give an empty string; a list of a and b gives a, then two spaces, a bar
     * and two spaces, then b.
     */
    public static String concatWithDivider(ArrayList<String> strings) {
        String joined = "";
        if (strings != null && !strings.isEmpty()) {
            String divider = "  |  ";
            joined = TextUtils.join(divider, strings);
        }
        return joined;
    }

    /**
     * Returns a PaintDrawable filled with the resolved color, with the corner radius passed
     * through getSizeInDp.
     */
    public static Drawable getRoundedCornerDrawable(Context context, @ColorRes int colorResId, int radius) {
        PaintDrawable drawable = new PaintDrawable(ContextCompat.getColor(context, colorResId));
        drawable.setCornerRadius(CommonUtilities.getSizeInDp(context, radius));
        return drawable;
    }

}
