/*
 * Loads photos, video thumbnails and comment avatars into ImageViews through Glide, and parses
 * image sizes and URLs out of image file names. The constructor builds three request builders, one
 * per model type, each with center crop and source disk caching. The load methods reuse these
 * shared builders, switching placeholder, crop and listener before load() and into(). Construction
 * also records in a static flag whether the device is high-memory; the flag sets the top-crop
 * quality and other classes read it through canDisplayLargeImages(). Avatars for the logged-in
 * user are resolved from the active social network session before loading.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.Profile;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Photo;
import com.elnovik.model.VideoThumbnail;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.views.CommentAvatarDrawable;
import com.twitter.sdk.android.core.TwitterCore;

import static com.elnovik.utilities.LogUtils.LOGI;

public class ImageLoader {

    public static final int PRE_LOAD_COUNT = 3;

    private static String TAG = ImageLoader.class.getSimpleName();
    /**
     * Static, so every constructed ImageLoader overwrites it; it stays false until the first one
     * is built.
     */
    private static boolean canDisplayLargeImages;

    private final DrawableRequestBuilder<Photo> mGlideModelRequest;
    private final BitmapRequestBuilder<Comment, Bitmap> mGlideAvatarRequest;
    private final BitmapRequestBuilder<VideoThumbnail, Bitmap> glideVideoThumbnailRequest;

    private final CenterCrop mCenterCrop;
    private final TopCrop mTopCrop;
    /**
     * -1 means no placeholder override; only the three-argument constructor sets another value,
     * and only the listener-taking loadImage applies it.
     */
    private int mPlaceHolderResId = -1;
    /**
     * Starts from the application-wide setting and may be replaced by a constructor; it chooses
     * top crop over center crop in the loaders that take no crop argument.
     */
    private boolean mCropToTop;

    public ImageLoader(Context context) {
        canDisplayLargeImages = UIUtils.isHighMemoryClass(context);
        mCenterCrop = new CenterCrop(Glide.get(context).getBitmapPool());
        mTopCrop = new TopCrop(context, canDisplayLargeImages);
        mCropToTop = ElnoVikApplication.isCropToTop();

        mGlideModelRequest = Glide.with(context).from(Photo.class)
                .transform(mCenterCrop)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);
        mGlideAvatarRequest = Glide.with(context).from(Comment.class)
                .asBitmap()
                .placeholder(R.drawable.emptyavatar)
                .transform(mCenterCrop)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);
        glideVideoThumbnailRequest = Glide.with(context).from(VideoThumbnail.class)
                .asBitmap()
                .transform(mCenterCrop)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);

        // Every construction also sets the Google API key on the shared social manager from string
        // resources.
        SocialManager.getInstance().getGoogleSocial().setApiKey(context.getResources().getString(R.string.google_api_key));
        LOGI(TAG, "canDisplayLargeImages = " + canDisplayLargeImages);
    }

    public ImageLoader(Context context, int mode) {
        this(context);
    }

    public ImageLoader(Context context, boolean cropToTop) {
        this(context);
        mCropToTop = cropToTop;
    }

    public ImageLoader(Context context, int placeHolder, boolean cropToTop) {
        this(context);
        this.mPlaceHolderResId = placeHolder;
        this.mCropToTop = cropToTop;
    }

    /**
     * The shared builder is changed in place: Glide's placeholder, transform and listener calls
     * set the builder's own fields and return it. A listener passed here therefore stays on
     * mGlideModelRequest for later loads that pass none. The crop comes from the argument, not
     * from mCropToTop, and animation is turned off.
     */
    public void loadImage(Photo photo, ImageView imageView, boolean cropToTop, RequestListener requestListener) {
        if (mPlaceHolderResId != -1) {
            mGlideModelRequest.placeholder(mPlaceHolderResId);
        }
        mGlideModelRequest.load(photo).transform(cropToTop ? mTopCrop : mCenterCrop);
        if (requestListener != null) {
            mGlideModelRequest.listener(requestListener);
        }
        mGlideModelRequest.dontAnimate().into(imageView);
    }

    /**
     * Uses the gradient placeholder and the crop chosen at construction, then starts the load at
     * once.
     */
    public void loadImage(Photo photo, int imageSelector, ImageView imageView) {
        mGlideModelRequest
                .placeholder(R.drawable.gradient_placeholder)
                .load(photo)
                .transform(mCropToTop ? mTopCrop : mCenterCrop)
                .into(imageView);
    }

    public GenericRequestBuilder loadPhoto(Photo model) {
        return null;
    }

    /**
     * For a null photo the builder is returned with the placeholder set and a null model, so
     * into() shows the placeholder. Either way the caller finishes the request with into().
     */
    public DrawableRequestBuilder<Photo> loadImage(Photo photo) {
        return photo == null ? mGlideModelRequest.placeholder(R.drawable.gradient_placeholder).load(null) :
                mGlideModelRequest
                        .placeholder(R.drawable.gradient_placeholder)
                        .transform(mCropToTop ? mTopCrop : mCenterCrop)
                        .load(photo);
    }

    /**
     * Same pattern as loadImage(Photo): a null thumbnail yields a builder that shows only the
     * placeholder, and a real one is always center cropped. The caller finishes the request with
     * into().
     */
    public BitmapRequestBuilder<VideoThumbnail, Bitmap> loadVideoThumbnail(VideoThumbnail thumbnail) {
        return thumbnail == null ? glideVideoThumbnailRequest.placeholder(R.drawable.gradient_placeholder).load(null) :
                glideVideoThumbnailRequest
                        .placeholder(R.drawable.gradient_placeholder)
                        .transform(mCenterCrop)
                        .load(thumbnail);
    }

    /**
     * When addAppBadge is false the listener returns false and Glide sets the plain center-cropped
     * bitmap itself. When true, the bitmap is wrapped in a CommentAvatarDrawable together with an
     * app icon and a color chosen from the comment's reader badge.
     */
    public void loadAvatar(ImageView imageView, Comment comment, boolean addAppBadge) {
        mGlideAvatarRequest.load(comment)
                .listener(new RequestListener<Comment, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Comment model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Comment model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (addAppBadge) {
                            final Badge readerBadge = comment.getReaderBadge();
                            final Context context = imageView.getContext();
                            BitmapDrawable userAvatarDrawable = new BitmapDrawable(context.getResources(), resource);
                            Drawable iconDrawable = null;
                            int appColor = context.getResources().getColor(R.color.primary);
                            // Without a badge the icon stays null and the color stays the app's
                            // primary color. A badge with an empty subsystem is treated as "root",
                            // and an icon id of 0 means no icon.
                            if (readerBadge != null) {
                                String appId = readerBadge.subsystem;
                                if (TextUtils.isEmpty(appId)) {
                                    appId = "root";
                                }
                                final UserProfileManager upm = UserProfileManager.getInstance(context);
                                appColor = upm.getColorOfSystem(appId);
                                final int appIconResourceId = upm.getAppIconResourceId(appId);
                                if (appIconResourceId != 0) {
                                    iconDrawable = context.getResources().getDrawable(appIconResourceId);
                                }
                            }

                            CommentAvatarDrawable commentAvatarDrawable =
                                    new CommentAvatarDrawable(context, userAvatarDrawable, iconDrawable, appColor);
                            imageView.setImageDrawable(commentAvatarDrawable);
                            // Returning true tells Glide the resource was handled, so it does not
                            // also set the raw bitmap over the badged drawable.
                            return true;
                        }
                        return false;
                    }
                }).dontAnimate().into(imageView);
    }

    public void loadAvatar(ImageView imageView, Comment comment) {
        loadAvatar(imageView, comment, false);
    }

    /**
     * Builds a throwaway Comment carrying only the author network and id, so the avatar goes
     * through the same Comment-based request as comment avatars.
     */
    public void loadUserAvatar(ImageView imageView, String network, String networkId) {
        Comment comment = new Comment();
        comment.setAuthorNetwork(network);
        comment.setAuthorNetworkID(networkId);
        loadAvatar(imageView, comment, false);
    }

    /**
     * A null view is ignored. When logged in, the author id is taken from the session of the named
     * network, and if that network has no session or no id the method returns without loading
     * anything. When not logged in, a Comment with no author data is loaded; for any other network
     * name only the network is set.
     */
    public void loadUserAvatar(@Nullable ImageView imageView) {
        if (imageView != null) {
            Comment comment = new Comment();
            if (CommentsManager.isLoggedIn()) {
                final String networkName = CommentsManager.getNetworkName();
                comment.setAuthorNetwork(networkName);
                if (networkName.equals("Facebook")) {
                    if (SocialManager.getInstance().isFacebookLoggedIn()) {
                        if (Profile.getCurrentProfile() != null) {
                            comment.setAuthorNetworkID(Profile.getCurrentProfile().getId());
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (networkName.equals("Twitter")) {
                    if (SocialManager.getInstance().isTwitterLoggedIn()) {
                        final long userId = TwitterCore.getInstance().getSessionManager().getActiveSession().getUserId();
                        comment.setAuthorNetworkID(String.valueOf(userId));
                    } else {
                        return;
                    }
                } else if (networkName.equals("Google")) {
                    final String userId = SocialManager.getInstance().getGoogleSocial().getUserId();
                    if (!TextUtils.isEmpty(userId)) {
                        comment.setAuthorNetworkID(userId);
                    } else {
                        return;
                    }
                }
            }
            loadAvatar(imageView, comment, false);
        }
    }

    /**
     * For example, "abc_640_480.jpg" gives {640, 480}: the part before the first dot is split on
     * underscores, and parts 1 and 2 are parsed as width and height. Any parse failure, including
     * a name with no dot, is caught and logged. Values parsed before the failure stay, so
     * "abc_640_x.jpg" gives {640, -1}. An empty, null or "None" name gives {-1, -1}.
     */
    public static int[] getImageResolution(String imageName) {
        int[] imageResolution = {-1, -1};
        try {
            if (!TextUtils.isEmpty(imageName) && !imageName.equalsIgnoreCase("None")) {
                String[] nameParts = imageName.substring(0, imageName.indexOf(".")).split("_");
                imageResolution[0] = Integer.parseInt(nameParts[1]);
                imageResolution[1] = Integer.parseInt(nameParts[2]);
            }
        } catch (RuntimeException ex) {
            Log.w(TAG, "Could not parse image resolution");
        }
        return imageResolution;
    }

    public static String getImageUrl(String imageName) {
        String imageUrl = null;
        // A null name, or "None" in any letter case, yields a null URL.
        if (imageName != null && !imageName.equalsIgnoreCase("None")) {
            ElnovikConfig config = ElnoVikApplication.getInstance().config;
            // For example, "abc_640_480.jpg" gives host + base path + "abc" + ".jpg". The
            // extension is the text after the first dot; a name with no dot gets none.
            imageUrl = LocaleManager.getInstance().getCurrentLocale().getStaticContentHost() + config.getAppConfig().getImageBasePath() + imageName.split("_", 0)[0];
            if (imageName.contains(".")) {
                // Only the segment between the first and second dot is kept, so "abc_1_2.tar.gz"
                // ends in ".tar".
                imageUrl += "." + imageName.split("\\.")[1];
            }
        }
        return imageUrl;
    }

    /**
     * Reports the high-memory flag set by the most recently constructed ImageLoader.
     */
    public static boolean canDisplayLargeImages() {
        return canDisplayLargeImages;
    }

    public static String getYoutubeImageUrl(String videoID) {
        // The id is inserted as is, with no URL encoding.
        return String.format("https://img.youtube.com/vi/%1$s/0.jpg", videoID);
    }
}
