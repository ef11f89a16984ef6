/*
 * Provides a bare View that carries a RealAdViewProvider, so code holding an ad's view can reach
 * the object that renders it. It also supplies static helpers that turn a RecyclerView view type
 * into a layout and a view holder. RealAdViewProvider is the per-network base: subclasses supply
 * the view type, the raw ad object and the binding. The shared code decides list mode and
 * collapsed state from an optional layout mode and an ad-type Bundle, and restyles the holder for
 * ad types 2, 3 and 4. createViewHolder takes its layout from getLayoutResourceId, then picks the
 * holder class and runs per-type setup.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.model.Photo;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.UIUtils;
import com.sharethrough.sdk.BasicAdView;

import me.kiip.sdk.KiipNativeRewardViewHolder;

public class NativeAdCarrier extends View {
    /**
     * Null until setRealAdProvider is called; NativeAd.getProvider reads it through the getter.
     */
    private RealAdViewProvider realAdProvider;

    public NativeAdCarrier(Context context) {
        super(context);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RealAdViewProvider getRealAdProvider() {
        return realAdProvider;
    }

    public void setRealAdProvider(RealAdViewProvider realAdProvider) {
        this.realAdProvider = realAdProvider;
    }

    /**
     * A layoutMode of -1 means unset, which lets the Bundle or the app-wide list mode decide.
     */
    public static abstract class RealAdViewProvider {
        int layoutMode = -1;

        abstract public int getItemViewType();

        abstract public Object getRealNativeAd();

        String priorityString() {
            return "";
        }

        abstract String getProviderName();

        public abstract void onBindViewHolder(int position, NativeAdViewHolder holder);

        /**
         * Precedence: an explicit layoutMode wins, then ad type 2 gives 1 and ad type 3 gives 0,
         * and otherwise the UIUtils list mode applies. Example: layoutMode -1 with ad type 2
         * yields 1.
         */
        public int getListMode(Context context, Bundle bundle) {
            return layoutMode != -1 ? layoutMode : getAdType(bundle) == 2 ? 1 :
                    getAdType(bundle) == 3 ? 0 :
                            UIUtils.getListMode(context);
        }

        public boolean isCollapsed(Context context, Bundle bundle) {
            // With no layout mode the result is getListMode equal to 1; with one set, any non-zero
            // mode counts as collapsed. Example: layoutMode -1 and ad type 3 give list mode 0, so
            // not collapsed, while layoutMode 2 is collapsed.
            return layoutMode == -1 ? getListMode(context, bundle) == 1 : layoutMode != 0;
        }

        public static int getAdType(Bundle bundle) {
            // A null Bundle, or one without KEY_AD_TYPE, counts as ad type 0, which none of the
            // restyling branches in applyItemViewChanges handle.
            return bundle != null && bundle.containsKey(RealAdViewProvider.KEY_AD_TYPE) ? bundle.getInt(RealAdViewProvider.KEY_AD_TYPE) : 0;
        }


        public static final String KEY_AD_TYPE = "bundle_ad_type";


        /**
         * Ad types 3, 2 and 4 each restyle the holder, and any other type leaves it as inflated.
         * Every branch checks the root or card view for null first, so a layout lacking one of
         * them is only partly styled.
         */
        public void applyItemViewChanges(Bundle data, NativeAdViewHolder holder) {
            final Context context = holder.itemView.getContext();
            if (RealAdViewProvider.getAdType(data) == 3) {
                if (holder.card != null) {
                    holder.card.setCardElevation(0);
                    UIUtils.setTopMargin(holder.card, 8);
                    // The divider and sponsor views have no null checks of their own. Any layout
                    // with a card shown for ad type 3 must therefore contain them too.
                    holder.bottomDivider.setVisibility(View.VISIBLE);
                    holder.sponsor.setBackgroundColor(Color.TRANSPARENT);
                    holder.sponsor.setTextColor(ContextCompat.getColor(context, R.color.default_text_color_lighter));
                }
            }
            if (RealAdViewProvider.getAdType(data) == 2) {
                if (holder.root != null) {
                    holder.root.setBackgroundResource(R.drawable.nativead_container);
                    UIUtils.setSidesMargin(holder.root, 8);
                    UIUtils.setTopMargin(holder.root, 8);
                }
                if (holder.card != null) {
                    holder.card.setBackgroundResource(R.drawable.nativead_container);
                    UIUtils.setSidesMargin(holder.card, 8);
                    UIUtils.setTopMargin(holder.card, 8);
                }
            }
            // Ad type 4 drops margins and card elevation and moves the spacing into padding: 16 on
            // the sides and 8 at top and bottom.
            if (RealAdViewProvider.getAdType(data) == 4) {
                if (holder.root != null) {
                    holder.root.setBackgroundResource(R.drawable.nativead_full_content);
                    UIUtils.setSidesMargin(holder.root, 0);
                    UIUtils.setTopMargin(holder.root, 0);
                    UIUtils.setSidePadding(holder.root, 16);
                    UIUtils.setPaddingTop(holder.root, 8);
                    UIUtils.setPaddingBottom(holder.root, 8);
                }
                if (holder.card != null) {
                    holder.card.setCardElevation(0);
                    holder.card.setBackgroundResource(R.drawable.nativead_full_content);
                    UIUtils.setSidesMargin(holder.card, 0);
                    UIUtils.setTopMargin(holder.card, 0);
                    UIUtils.setSidePadding(holder.card, 16);
                    UIUtils.setPaddingTop(holder.card, 8);
                    UIUtils.setPaddingBottom(holder.card, 8);
                }
            }
        }

        public void setLayoutMode(int layoutMode) {
            this.layoutMode = layoutMode;
        }

        /**
         * Defaults to ready. NativeAdItem.isLoaded also requires this to be true, so a subclass
         * can hold an ad back at a given position.
         */
        public boolean readyToShowAd(int position) {
            return true;
        }
    }

    public static
    @LayoutRes
    int getLayoutResourceId(int viewType) {
        // Matches exact values only, and any view type not listed falls back to the same large
        // cover layout used by 106, 117 and 120. Several types share a layout, such as 104 and
        // 105, or 107, 118 and 121.
        return viewType == 102 ? R.layout.native_ad_facebook :
                viewType == 103 ? R.layout.native_ad_collapsed_facebook :
                        viewType == 104 ? R.layout.native_ad_sharethrough :
                                viewType == 105 ? R.layout.native_ad_sharethrough :
                                        viewType == 106 ? R.layout.native_ad_large_cover_layout :
                                                viewType == 107 ? R.layout.native_ad_collapsed :
                                                        viewType == 108 ? R.layout.native_ad_admob :
                                                                viewType == 109 ? R.layout.native_ad_mopub :
                                                                        viewType == 110 ? R.layout.native_ad_mopub_collapsed :
                                                                                viewType == 115 ? R.layout.native_ad_dfp_content_ad :
                                                                                        viewType == 116 ? R.layout.native_ad_dfp_content_ad_collapsed :
                                                                                                viewType == 113 ? R.layout.native_ad_dfp_app_install :
                                                                                                        viewType == 114 ? R.layout.native_ad_dfp_app_install_collapsed :
                                                                                                                viewType == 117 ? R.layout.native_ad_large_cover_layout :
                                                                                                                        viewType == 118 ? R.layout.native_ad_collapsed :
                                                                                                                                viewType == 120 ? R.layout.native_ad_large_cover_layout :
                                                                                                                                        viewType == 121 ? R.layout.native_ad_collapsed :
                                                                                                                                                viewType == 122 ? R.layout.native_ad_avocarrot :
                                                                                                                                                        viewType == 123 ? R.layout.navie_ad_avocarrot_collapsed :
                                                                                                                                                                viewType == 124 ? R.layout.navie_ad_avocarrot_collapsed :
                                                                                                                                                                        R.layout.native_ad_large_cover_layout;
    }

    public static RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        @LayoutRes int layout = getLayoutResourceId(viewType);
        ViewGroup adView = (ViewGroup) inflater.inflate(layout, parent, false);
        RecyclerView.ViewHolder viewHolder;
        // View type 124 gets a KiipNativeRewardViewHolder built from its own layout instead of a
        // NativeAdViewHolder. NativeAdItem.bindView handles such holders by checking the
        // provider's name.
        if (viewType == 124) {
            View inflatedView = inflater.inflate(R.layout.native_ad_kiip, parent, false);
            viewHolder =
                    new KiipNativeRewardViewHolder(inflatedView, R.id.kiip_native_reward_view);
        } else {
            NativeAdViewHolder holder;
            // Types 113 to 116 get NativeDFPAdapter's holder subclass rather than the plain
            // NativeAdViewHolder.
            if (viewType == 113 || viewType == 114
                    || viewType == 115 || viewType == 116) {
                holder = new NativeDFPAdapter.DFPViewHolder(inflater.inflate(layout, parent, false));
            } else {
                holder = new NativeAdViewHolder(adView);
            }
            if (viewType == 104) {
                // The cast needs the root of this layout to be a BasicAdView. It is prepared with
                // a secondary layout and view ids before the adapter initializes the holder.
                BasicAdView view = (BasicAdView) holder.root;
                view.prepareWithResourceIds(
                        R.layout.native_ad_sharethrough_large_cover,
                        R.id.ad_title,
                        -1,
                        R.id.category,
                        R.id.cover_parent,
                        R.id.ad_icon,
                        R.id.brand_logo,
                        R.id.slug);
                NativeSharethroughAdsAdapter.initializeSharethroughViewHolder(view, holder);
            } else if (viewType == 105) {
                // Same setup as 104, but prepared with the collapsed layout.
                BasicAdView view = (BasicAdView) holder.root;
                view.prepareWithResourceIds(
                        R.layout.native_ad_sharethrough_collapsed,
                        R.id.ad_title,
                        -1,
                        R.id.category,
                        R.id.cover_parent,
                        R.id.ad_icon,
                        R.id.brand_logo,
                        R.id.slug);
                NativeSharethroughAdsAdapter.initializeSharethroughViewHolder(view, holder);
            } else if (viewType == 108) {
                // Adds only top padding, 16 converted by CommonUtilities.getSizeInDp, and keeps
                // the other sides at 0.
                holder.root.setPadding(0, CommonUtilities.getSizeInDp(parent.getContext(), 16), 0, 0);
            }

            // For these view types, the unknown-size layout is applied to the cover and to its
            // parent, each only if present.
            if (viewType == 108 || viewType == 104 || viewType == 102 || viewType == 106
                    || viewType == 109 || viewType == 113
                    || viewType == 115 || viewType == 117
                    || viewType == 120 || viewType == 122) {
                if (holder.cover != null) {
                    ImageViewAspectRatioUtil.updateLayoutParams(Photo.TYPE_UNKNOWN_SIZE, holder.cover);
                }
                if (holder.coverParent != null) {
                    ImageViewAspectRatioUtil.updateLayoutParams(Photo.TYPE_UNKNOWN_SIZE, holder.coverParent);
                }
            }

            viewHolder = holder;
        }
        // Returns either the reward holder or a NativeAdViewHolder, so callers must check the type
        // before casting.
        return viewHolder;
    }
}
