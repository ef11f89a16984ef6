/*
 * Serves Facebook Audience Network native ads as a banner-style mediation custom event, wrapping
 * each loaded ad in a NativeAdCarrier whose view provider binds the ad into a NativeAdViewHolder.
 * requestBannerAd first tries a preloaded ad from the FacebookAdFactory, unless the adapter runs
 * in sandwich mode or has no factory, and otherwise falls back to requestSingleAd. requestSingleAd
 * creates and loads a fresh NativeAd and maps its SDK errors to AdRequest error codes. The
 * nativeAd field is shared by the request path, the load callback and onDestroy, which detaches
 * the listener and views and releases the ad.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.utilities.ImageLoader;

import java.util.Arrays;

public class NativeFBAudienceAdsAdapter implements CustomEventBanner {

	/**
	 * The ad currently served; each request replaces it, and onAdLoaded checks it by identity.
	 */
	private com.facebook.ads.NativeAd nativeAd;

	private FacebookAdFactory adFactory;
	/**
	 * When true the factory is bypassed and every request loads a new ad through requestSingleAd.
	 */
	private final boolean isFacebookSandwich;

	private boolean impressionLogged;

	/**
	 * A null factory is accepted and has the same effect as sandwich mode: every request goes
	 * through requestSingleAd.
	 */
	NativeFBAudienceAdsAdapter(FacebookAdFactory factory, boolean isFacebookSandwich) {
		this.adFactory = factory;
		this.isFacebookSandwich = isFacebookSandwich;
	}

	@Override
	public void requestBannerAd(final Context context, final CustomEventBannerListener listener,
								String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
								final Bundle bundle) {
		// An empty placement ID fails at once with ERROR_CODE_INVALID_REQUEST and no ad object is
		// created.
		if(!TextUtils.isEmpty(serverParameter)) {
			// get ads from preloaded ads factory only if
			// sandwich mode is not enabled
			if (adFactory != null && !isFacebookSandwich) {
				nativeAd = adFactory.getAd();
				// A factory ad that is missing or not yet loaded is not waited on; a new one is
				// requested instead.
				if (nativeAd != null && nativeAd.isAdLoaded()) {
					NativeAdCarrier adCarrier = createAdCarrier(context, bundle, nativeAd);
					listener.onAdLoaded(adCarrier);
				} else {
					requestSingleAd(context, listener, serverParameter, bundle);
				}
			} else {
				requestSingleAd(context, listener, serverParameter, bundle);
			}
		} else {
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
		}
	}

	/**
	 * Creates a new NativeAd for the placement ID, replacing the nativeAd field, attaches a
	 * listener that forwards the outcome to the mediation listener, then starts loading.
	 */
	public void requestSingleAd(final Context context, final CustomEventBannerListener listener, String serverParameter, final Bundle bundle) {
		nativeAd = new com.facebook.ads.NativeAd(context, serverParameter);
		nativeAd.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				// SDK errors are mapped as follows: NO_FILL becomes ERROR_CODE_NO_FILL,
				// INTERNAL_ERROR becomes ERROR_CODE_NETWORK_ERROR, and a null error or any other
				// code becomes ERROR_CODE_INVALID_REQUEST.
				if (adError == null)
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				else {
					if (adError.getErrorCode() == AdError.NO_FILL.getErrorCode()) {
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
					} else if (adError.getErrorCode() == AdError.INTERNAL_ERROR.getErrorCode()) {
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
					} else {
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					}
				}
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Compared by identity with the field, so if requestSingleAd ran again before this
				// load finished, the older ad's callback reports a failure instead of delivering
				// an ad that is no longer current.
				if(ad == nativeAd) {
					NativeAdCarrier adCarrier = createAdCarrier(context, bundle, nativeAd);
					listener.onAdLoaded(adCarrier);
				} else{
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				}
			}

			@Override
			public void onAdClicked(Ad ad) {
				listener.onAdClicked();
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				impressionLogged = true;
			}
		});

		AdSettings.addTestDevice("6A3BCE907CFCCA09A486FADA4DBC946F");
		AdSettings.addTestDevice("f34ab003a6998d749e7adddd2091ac3c");

		// Full media caching is requested only when the ImageLoader says large images can be
		// shown; otherwise loadAd uses the SDK's default caching.
		if(ImageLoader.canDisplayLargeImages()) {
			// when cache flag is ALL, we intend to cache all images(including big ones)
			nativeAd.loadAd(com.facebook.ads.NativeAd.MediaCacheFlag.ALL);
		}
		else {
			nativeAd.loadAd();
		}
	}

	/**
	 * Static, so preloaded factory ads and freshly loaded ones share one binding path; the carrier
	 * keeps only the anonymous provider, which captures the context, bundle and ad.
	 */
	public static NativeAdCarrier createAdCarrier(final Context context, final Bundle bundle, final com.facebook.ads.NativeAd nativeAd) {
		final NativeAdCarrier adCarrier = new NativeAdCarrier(context);
		NativeAdCarrier.RealAdViewProvider adViewProvider = new NativeAdCarrier.RealAdViewProvider() {

			@Override
			public String priorityString() {
				return null;
			}

			@Override
			public String getProviderName() {
				return "FB Audience";
			}

			@Override
			public Object getRealNativeAd() {
				return nativeAd;
			}

			@Override
			public void onBindViewHolder(final int position, final NativeAdViewHolder nativeAdViewHolder) {
				int layoutMode = getListMode(context, bundle);
				boolean isItemView = getAdType(bundle) == 3;

				nativeAdViewHolder.title.setText(nativeAd.getAdTitle());
				nativeAdViewHolder.description.setText(nativeAd.getAdSubtitle());
				// The cover view is cast to MediaView, so a holder whose cover is some other view
				// type throws ClassCastException here.
				MediaView mediaView = (MediaView) nativeAdViewHolder.cover;
				mediaView.setNativeAd(nativeAd);
				mediaView.setAutoplay(false);

				applyItemViewChanges(bundle, nativeAdViewHolder);

				nativeAdViewHolder.action.setText(nativeAd.getAdCallToAction());
				nativeAdViewHolder.action.setAllCaps(true);

				// for stars
				com.facebook.ads.NativeAd.Rating rating = nativeAd.getAdStarRating();
				// With no rating the stars row is hidden; otherwise the star count comes from
				// rating.getValue().
				if (rating == null){
					nativeAdViewHolder.starsContainer.setVisibility(View.GONE);
				} else {
					nativeAdViewHolder.starsContainer.setVisibility(View.VISIBLE);
					NativeAdUtility.setStarsCount(nativeAdViewHolder.container, rating.getValue());
				}

				// An AdChoicesView is tied to one ad. One is created per holder and ad and placed
				// first in the sponsor container, in place of the one of an earlier ad. A holder
				// bound again to the same ad reuses it and only makes it visible again.
				if (nativeAdViewHolder.adChoice == null || nativeAdViewHolder.adChoice.getTag() != nativeAd) {
					if (nativeAdViewHolder.adChoice != null && nativeAdViewHolder.sponsorContainer != null)
						nativeAdViewHolder.sponsorContainer.removeView(nativeAdViewHolder.adChoice);
					AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
					adChoicesView.setTag(nativeAd);
					nativeAdViewHolder.adChoice = adChoicesView;
					if (nativeAdViewHolder.sponsorContainer != null)
						nativeAdViewHolder.sponsorContainer.addView(adChoicesView, 0);
				} else {
					nativeAdViewHolder.adChoice.setVisibility(View.VISIBLE);
				}

				// Detaches the ad from any views it was registered on earlier, since a recycled
				// holder may bind the same ad again. The container and the action, title and cover
				// views are then registered for clicks.
				nativeAd.unregisterView();

				nativeAd.registerViewForInteraction(nativeAdViewHolder.container, Arrays.asList(nativeAdViewHolder.action, nativeAdViewHolder.title, nativeAdViewHolder.cover));
			}

			@Override
			public int getItemViewType() {
				if(isCollapsed(context, bundle))
					return 103;
				else
					return 102;
			}
		};

		adCarrier.setRealAdProvider(adViewProvider);

		return adCarrier;
	}

	@Override
	public void onDestroy() {
		// The listener is cleared before teardown so the destroyed ad cannot call back into the
		// mediation listener; the field is nulled even when no ad was ever created.
		if (nativeAd != null) {
			nativeAd.setAdListener(null);
			nativeAd.unregisterView();
			nativeAd.destroy();
		}
		nativeAd = null;
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}
}
