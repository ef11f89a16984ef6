/*
 * Mediates native ads for one activity and ad type: it fetches a network configuration, keeps a
 * list of ads being loaded and a priority queue of loaded ads, and hands queued ads to a single
 * active consumer. Construction with auto-fetch starts the config fetch; a successful response
 * builds the delegate and caches the first ads, while a failure switches to the DFP fallback,
 * where ads are created without a network. Each load callback moves an ad from the loading list
 * into the queue, posts a fill of the active consumer and a delayed improvement, and starts a
 * self-reposting 10-second improvement task. onPause stops all posted work, onResume restarts
 * filling, and onDestroy clears both collections.
 */
package com.elnovik.viewadapters.v2.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elnovik.nfa.AdConsumer;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.NFADelegate;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Mediator class for adnetworks
 */
@SuppressWarnings("FieldCanBeLocal")
public class NativeAdsManager {
    public static final String TAG = NativeAdsManager.class.getSimpleName();
    /**
     * When false the constructor skips the config fetch, so isReady stays false and nothing is
     * cached or filled until a fetch is started some other way.
     */
    private final boolean autoFetch;
    protected NFADelegate nfaDelegator;
    protected final Activity context;
    /* Ads in this list are waiting to be loaded */
    protected ArrayList<NativeAd> loadingAds = new ArrayList<>(BASE_CAPACITY);
    /* Ads in this list are already loaded and waiting to fill in a consumer */
    protected PriorityQueue<NativeAd>  loadedAds = new PriorityQueue<>();
    /**
     * Shared by every ad started from cacheAds and loadImproveAbleAd; it moves each reporting ad
     * out of loadingAds, into loadedAds when it really loaded and destroying it otherwise.
     */
    protected NativeAd.NativeAdListener listener = new NativeAd.NativeAdListener() {
        @Override
        public void onAdLoaded(NativeAd ad) {
            if (ad.isLoaded()) {
                LogUtils.LOG_MONETIZATION(TAG, String.format("Ad loaded - %s", ad.toString()));
                loadingAds.remove(ad);
                loadedAds.add(ad);
                // While paused nothing is posted, so the ad waits in loadedAds until onResume
                // fills the consumer.
                if (!paused) {
                    // Posted rather than called directly, so the fill runs on the main looper
                    // after this callback has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fillConsumer(activeConsumer);
                        }
                    });
                    // One second later the head of the queue is offered to the consumer as a
                    // replacement for a weaker ad it already shows.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            improveAdInConsumer();
                        }
                    }, 1000);
                }
            } else {
                // A callback for an ad that did not load destroys it, so it never reaches the
                // queue.
                loadingAds.remove(ad);
                ad.destroy();
            }
            // The flag keeps a single periodic task alive however many ads report back; onPause
            // clears it together with the posted runnables, so the next callback after resume
            // starts a new loop.
            if (!hasImprovingTaskPending && !paused) {
                hasImprovingTaskPending = true;
                //NOTE: Sometimes ads are not loaded even after getting the callback,
                // since we cannot do anything in such a scenario,we will re-attempt ad
                // loading every 10 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hasImprovingTaskPending = false;
                        // In DFP mode there are no priorities to compare, so the task only
                        // reschedules itself.
                        if(!isUsingDFP){
                            if(activeConsumer != null && loadingAds.isEmpty()){
                                // Example: with bestPriority 3 and the queue head at priority 5,
                                // the consumer is asked what it could improve; a reply of 4
                                // requests one ad of priority 4. This only happens while nothing
                                // else is loading.
                                if(!loadedAds.isEmpty() && loadedAds.peek().priority > bestPriority){
                                    int toImprovePriority = activeConsumer.canImproveAd(bestPriority);
                                    if(toImprovePriority > bestPriority){
                                        loadImproveAbleAd(toImprovePriority);
                                    }
                                }
                            }
                            improveAdInConsumer();
                        }
                        // Set again because the runnable re-posts itself, so the flag stays true
                        // for as long as the loop keeps running.
                        hasImprovingTaskPending = true;
                        if (!paused) {
                            handler.postDelayed(this, 10000);
                        }
                    }
                }, 10000);
            }
        }
    };
    /**
     * Bound to the main looper so every posted fill and improvement runs on the UI thread, and
     * removeCallbacksAndMessages(null) cancels all of them at once.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    private final int adType;
    private boolean destroyed;
    private boolean isReady;
    private boolean paused;
    private AdConsumer activeConsumer;
    /**
     * Sizes each caching round and, doubled, caps each of the two collections at 4 ads.
     */
    protected static final int BASE_CAPACITY = 2;
    private boolean hasImprovingTaskPending;
    /**
     * Read from the delegate on each successful fetch; the periodic task compares the queue head
     * and the consumer's improvable priority against it.
     */
    private int bestPriority;
    private boolean isUsingDFP;
    /**
     * sourceUsed of the last fetched response; fetchConfigWithSource skips a refetch when asked
     * for this same source.
     */
    private String usedSource;
    /**
     * Seeded from the cached ads-removal state and changed by setCanShowAds; while false nothing
     * is cached and fillConsumer returns early.
     */
    private boolean canShowAds;

    public NativeAdsManager(Activity activity, int adType) {
        this(activity, adType, true);
    }

    /**
     * The stored DFP preference is read before the fetch, so with it set fetchNFAConfig just marks
     * the manager ready without contacting the config service.
     */
    public NativeAdsManager(Activity activity, int adType,boolean autoFetch) {
        context = activity;
        isUsingDFP = SharedPreference.readBoolean("IOS_CONFIG_USE_DFP", false);
        this.adType = adType;
        canShowAds = AdsRemovalHelper.canShowAdsCached();
        this.autoFetch = autoFetch;
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION,"Initialized canShowAds "+canShowAds);
        if(autoFetch){
            fetchNFAConfig(adType,null);
        }
    }

    public void fetchConfigWithSource(@NonNull String source){
        // An empty usedSource, as before any response arrived, never matches, so such a request
        // goes on to fetchNFAConfig.
        if(!TextUtils.isEmpty(usedSource) && usedSource.equals(source)){
            return;
        }
        fetchNFAConfig(this.adType,source);
    }

    protected void fetchNFAConfig(final int adType,@Nullable String source) {
        // With DFP there is no config to fetch; the manager is ready at once and fillLoadingAds
        // creates network-less ads.
        if (isUsingDFP) {
            isReady = true;
            return;
        }
        // Cleared first so that fillConsumer and cacheAds do nothing until the callback below
        // reports.
        isReady = false;
        ConfigFetcher configFetcher = new ConfigFetcher(context);
        //NOTE: For comments on adType,source,listener refer fetchConfig in ConfigFetcher
        configFetcher.fetchConfig(adType, source,new ConfigFetcher.onConfigFetchedListener() {
            @Override
            public void onFetched(@NonNull NFAResponse response) {
                LogUtils.LOG_MONETIZATION(TAG, "NFA is ready");
                // The fetch is asynchronous; a response arriving after onDestroy is dropped so no
                // delegate or ads are created for a finished manager.
                if (destroyed) {
                    LogUtils.LOG_MONETIZATION(TAG, "AdsManager already destroyed, skipping initialization ");
                    return;
                }
                usedSource = response.sourceUsed;
                isReady = true;
                nfaDelegator = new NFADelegate(context, response, adType, NativeAdsManager.this);
                bestPriority = nfaDelegator.getBestPriority();
                if (isReady && canShowAds()) {
                    nfaDelegator.initFactories();
                    // Factories are started and the first ads cached only when ads may be shown;
                    // otherwise setCanShowAds(true) does both later.
                    cacheAds(BASE_CAPACITY);
                }
            }

            @Override
            public void onError() {
                // On failure any earlier delegate is torn down and the manager stays ready in DFP
                // mode, so fills continue without configured networks.
                setIsUsingDFP(true);
                LogUtils.LOG_MONETIZATION(TAG, "NFA Failed, using DFP");
                if (nfaDelegator != null) {
                    nfaDelegator.onDestroy(null);
                }
                nfaDelegator = null;
                isReady = true;
            }
        });
    }

    /**
     * Tops up loadingAds toward count and starts loading every pending ad. Example: count 2 with
     * one ad already loading gives fillCount 1, which on NFA adds one best-network ad plus one
     * second-best ad if that network is valuable.
     */
    protected void cacheAds(int count) {
        if (!canCacheAds() || count == 0) {
            return;
        }
        int nowLoading = loadingAds.size();
        // When count does not exceed the number already loading, fillCount is zero or negative and
        // fillLoadingAds adds nothing.
        int fillCount = Math.min(BASE_CAPACITY, (count - nowLoading));
        fillLoadingAds(fillCount);
        // Loading only starts when something was added; iterating a copy keeps the loop valid if
        // the listener removes an ad from loadingAds during loadAd.
        if (nowLoading != loadingAds.size()) {
            LogUtils.LOG_MONETIZATION(TAG, "Loading %d ads", loadingAds.size());
            ArrayList<NativeAd> snapshotList = new ArrayList<>(loadingAds);
            for (NativeAd ad : snapshotList) {
                ad.setListener(listener);
                ad.setAdType(adType);
                ad.loadAd();
            }
        }
    }

    /**
     * For each index below fillCount one ad for the best network is added, and for each further
     * index one for the second-best network when it exists and is valuable, so up to 2 * fillCount
     * ads are added.
     */
    private void fillLoadingAds(int fillCount) {
        if(isUsingDFP){
            for(int i = 0; i < fillCount; i++){
                loadingAds.add(new NativeAd(context));
            }
            return;
        }
        // Without a delegate getNetworksAt returns a new default Network rather than null.
        Network best = getNetworksAt(0);
        Network secondBest = getNetworksAt(1);
        for (int i = 0; i < fillCount * 2; i++) {
            //TODO: use random distribution of networks
            if (i < fillCount) {
                loadingAds.add(new NativeAd(context, this, best));
            } else if (secondBest != null && secondBest.isValuable()) {
                loadingAds.add(new NativeAd(context, this, secondBest));
            }
        }
    }

    /**
     * Guards every cache attempt: the activity alive, the ad-unit cap not reached, the manager
     * resumed and ready, each collection under 4 ads, a consumer set and ads allowed.
     */
    private boolean canCacheAds() {
        return !(CommonUtilities.isActivityDestroyed(context) || context.isFinishing())
                && !hasReachedAdUnitCapLimit()
                && !paused
                && isReady
                && loadedAds.size() < 2 * BASE_CAPACITY
                && loadingAds.size() < 2 * BASE_CAPACITY
                && activeConsumer != null
                && canShowAds();
    }


    /**
     * Called periodically after loaded_ads get filled, so that we can improve the quality of ads
     */
    public void improveAdInConsumer() {
        // Hands over at most one ad per call, the head of the priority queue, and only when the
        // consumer reports a slot it could improve, meaning any value above -1.
        if (activeConsumer == null) {
            return;
        }
        if(isUsingDFP){
            return;
        }
        if (!loadedAds.isEmpty() && activeConsumer.canImproveAd(loadedAds.peek().priority) > -1) {
            NativeAd ad = loadedAds.poll();
            activeConsumer.improveAd(ad);
        }
    }

    /**
     * Loads ad of a particular priority
     * @param priority priority to be loaded
     */
    private void loadImproveAbleAd(int priority){
        // Uses the same limits as regular caching; the ad is never added to loadingAds, so the
        // listener's remove does nothing for it and it goes straight into loadedAds once loaded.
        if(!canCacheAds()){
            return;
        }
        Network network = nfaDelegator.getNetworksAt(0);
        NativeAd ad = new NativeAd(context, NativeAdsManager.this, network);
        ad.setAdType(adType);
        ad.setListener(listener);
        ad.loadAd(priority);
    }


    /**
     * Ads returned by a consumer go back into the queue when recyclable and are destroyed
     * otherwise; null is ignored.
     */
    public void recycle(NativeAd nativeAd) {
        if (nativeAd==null){
            return;
        }
        if (nativeAd.recyclable()) {
            loadedAds.add(nativeAd);
        } else {
            nativeAd.destroy();
        }
    }

    /**
     * Shortcut for {@link NativeAdsManager#recycle(NativeAd)} if you
     * have the {@link NativeAdItem}, instead of {@link NativeAd}
     * @param nativeAdItem Item on the list that needs to be recycled
     */
    public void recycle(NativeAdItem nativeAdItem) {
        if(nativeAdItem != null) {
            recycle(nativeAdItem.getAssignedAd());
        }
    }

    /**
     * Sent from {@link INativeAdActivity} (or)simply pass a {@link AdConsumer} with ads in it. These ads
     * are then sent to {@link AdConsumer#consume(java.util.List)} which is implemented by the user.
     * The call will not reach consumer if the number of loaded ads is zero and this class will then
     * pre-load some ads after which we can fill the consumer with new ads.
     *
     * @param adConsumer Usually a view pager's adapter
     */
    public void setActiveConsumer(AdConsumer adConsumer) {
        // Setting the same consumer again does nothing; switching makes the previous consumer
        // recycle its ads before the new one is filled from the queue.
        if (adConsumer == activeConsumer) {
            return;
        }
        LogUtils.LOG_MONETIZATION(TAG, String.format("Setting new AdConsumer - %s", adConsumer.getTag()));
        if (activeConsumer != null) {
            activeConsumer.recycleAds();
        }
        activeConsumer = adConsumer;
        fillConsumer(activeConsumer);
    }

    public boolean hasReachedAdUnitCapLimit() {
        // False while no delegate exists, which includes DFP mode.
        return nfaDelegator != null && nfaDelegator.hasReachedAdUnitCapLimit();
    }

    public boolean hasReachedNetworkCapLimit(NativeAdItem nativeAdItem) {
        return nativeAdItem.getAssignedAd().hasReachedNetworkCapLimit();
    }

    public void setIsUsingDFP(boolean isUsingDFP) {
        this.isUsingDFP = isUsingDFP;
    }

    @Nullable
    public SharethroughAdFactory getSharethroughAdFactory(String placementKey) {
        return nfaDelegator == null ? null : nfaDelegator.getSharethroughAdFactory(placementKey);
    }

    @Nullable public SharethroughAdFactory getDefaultSharethroughAdFactory() {
        return nfaDelegator == null ? null : nfaDelegator.getDefaultSharethroughAdFactory();
    }

    public boolean canShowAds(){
        return canShowAds;
    }

    public void setCanShowAds(boolean canShowAds){
        LogUtils.LOG_MONETIZATION(TAG,"Setting canShowAds = "+canShowAds);
        this.canShowAds = canShowAds;
        // Turning ads on after the config arrived starts the factories and the caching that
        // onFetched skipped.
        if(isReady && canShowAds){
            if(nfaDelegator != null){
                nfaDelegator.initFactories();
            }
            cacheAds(BASE_CAPACITY);
        }
    }

    public void onPause() {
        // Pausing blocks caching and posting; removing every handler message also kills the
        // periodic task, so its flag is reset for the next load callback to restart it.
        paused = true;
        handler.removeCallbacksAndMessages(null);
        hasImprovingTaskPending = false;
        if (activeConsumer != null) {
            activeConsumer.recycleAds();
        }

    }

    /**
     * Called from the activity's onResume(optional) or by
     * {@link INativeAdActivity} to start pre-loading ads
     */
    public void onResume() {
        // While on the DFP fallback, every resume retries the NFA config. DFP chosen by the stored
        // preference stays.
        if (isReady && isUsingDFP && !SharedPreference.readBoolean("IOS_CONFIG_USE_DFP", false)) {
            // Readiness is cleared before the refetch, so no fill or cache runs until the new
            // response arrives.
            isReady = false;
            setIsUsingDFP(false);
            fetchNFAConfig(adType,null);
        }
        // Expiry is checked before unpausing, then the active consumer is filled from whatever is
        // still queued.
        clearExpiredAds();
        paused = false;
        fillConsumer(activeConsumer);
    }

    /**
     * Called from the activity's onDestroy() or by {@link INativeAdActivity} to clear
     * the downloaded ads.
     */
    public void onDestroy() {
        LogUtils.LOG_MONETIZATION(TAG, "onDestroy()");
        // Marks the manager so a late config response is ignored; the delegate sees the queued ads
        // before they are destroyed and cleared.
        destroyed = true;
        if (nfaDelegator != null) {
            nfaDelegator.onDestroy(loadedAds);
        }
        clearAds();
        handler.removeCallbacksAndMessages(null);
    }

    public void onListModeChanged() {
        clearAds();
    }


    /**
     * Destroys every ad in both collections and empties them; ads already handed to the consumer
     * are not touched.
     */
    public void clearAds() {
        for (NativeAd ad : loadingAds) {
            ad.destroy();
        }
        for (NativeAd ad : loadedAds) {
            ad.destroy();
        }
        loadedAds.clear();
        loadingAds.clear();
    }

    @Nullable
    public Network getNetworkByRetryCount(int retryCount, Network currentNetwork) {
        return nfaDelegator == null ? null
                : nfaDelegator.getNextNetwork(retryCount, currentNetwork);
    }

    public Network getNetworksAt(int fromIndex) {
       Network network;
       if(nfaDelegator == null){
           LogUtils.LOGI(TAG,"Called while delegate is null,returning dummy Network");
            network = new Network();
        } else {
            network = nfaDelegator.getNetworksAt(fromIndex);
        }
        return network;
    }

    public void fillConsumer(AdConsumer consumer) {
        // Moves up to missingAdsCount ads from the queue head into the consumer, dropping any that
        // hit a cap. Example: 3 queued, consumer missing 2, one of those capped: 2 are polled, 1
        // is consumed, the capped one is not put back, and 1 stays queued.
        if (CommonUtilities.isActivityDestroyed(context) || context.isFinishing()) {
            LogUtils.LOG_MONETIZATION(TAG, "Ah no! Tried to fill ads with destroyed context");
            return;
        }
        if(!canShowAds()){
            LogUtils.LOG_MONETIZATION(TAG,"canShowAds is false");
            return;
        }
        if (consumer == null || !isReady ) {
            LogUtils.LOG_MONETIZATION(TAG, "Can't fill with consumer with ads");
            return;
        }

        if(consumer.missingAdsCount() == 0){
            LogUtils.LOG_MONETIZATION(TAG,"Consumer doesn't need anything right now");
            return;
        }
        int fillCount = Math.min(loadedAds.size(), consumer.missingAdsCount());
        ArrayList<NativeAd> ads = new ArrayList<>();
        for(int i = 0; i < fillCount; i++){
            ads.add(loadedAds.poll());
        }
        removeCapLimitedAds(ads);
        if(!ads.isEmpty()){
            consumer.consume(ads);
        }
        //TODO: Check if we can get some more ads into consumer,if not decrease fill count
        if (loadedAds.isEmpty() && loadingAds.isEmpty()) {
            LogUtils.LOG_MONETIZATION(TAG, "No more ads left, will fill now");
            cacheAds(BASE_CAPACITY);
        }
        LogUtils.LOG_MONETIZATION(TAG,toString());
    }

    private void removeCapLimitedAds(List<NativeAd> ads){
        Iterator<NativeAd> adIterator = ads.iterator();
        while(adIterator.hasNext()){
            NativeAd ad = adIterator.next();
            // The ad-unit cap applies to every ad, so once it is reached the whole batch is
            // removed.
            if(hasReachedAdUnitCapLimit()||ad.hasReachedNetworkCapLimit()){
                adIterator.remove();
            }
        }
    }

    public FacebookAdFactory getFacebookAdFactory() {
        return nfaDelegator != null ? nfaDelegator.getFacebookAdFactory() : null;
    }

    @Nullable
    public FlurryAdFactory getFlurryAdFactory() {
        return nfaDelegator != null ? nfaDelegator.getFlurryAdFactory() : null;
    }

    @Nullable public Network getNetworkWithFilledAds(){
        return nfaDelegator != null ? nfaDelegator.getNetworkWithFilledAds() : null;
    }

    public int getAdType() {
        return adType;
    }

    @Override
    public String toString(){
        return String.format("[Loaded : %d,Loading : %d, AdType: %s]",
                loadedAds.size(),
                loadingAds.size(),
                ConfigFetcher.adTypeToString(adType)
        );
    }

    public int getMaxNetworkPriority(){
        // -1 stands for no network priority in DFP mode.
        if(isUsingDFP){
            return -1;
        }
        return nfaDelegator.getMaxNetworkPriority();
    }
    /**
     * This interface has to be implemented by the activity that hosts the listview,play safe by
     * calling {@link NativeAdsManager#recycle(NativeAd)} and {@link NativeAdsManager#setActiveConsumer(AdConsumer)}
     * from this interface and not use any other methods.
     */
    public interface INativeAdActivity {
        List<NativeAdsManager> getManagers();
    }

    private int getMinimumFillCount(){
        return activeConsumer != null ?
                Math.min(1,Math.min(BASE_CAPACITY,activeConsumer.missingAdsCount()))
                : 0;

    }

    /**
     * This method clears ads that are expired, if the handling is done by external services like
     * Facebook/Flurry we try to use the methods available to check for expiration of ads
     */
    private void clearExpiredAds(){
        // The Facebook factory clears its own expired ads; here an expired ad leaves the queue
        // only when it has no network or one whose name contains facebook, while expired ads of
        // other networks stay queued.
        if(getFacebookAdFactory() != null){
            getFacebookAdFactory().clearExpiredAds();
        }
        Iterator<NativeAd> adIterator = loadedAds.iterator();
        while(adIterator.hasNext()){
            NativeAd ad = adIterator.next();
            Network network = ad.getNetwork();
            if(ad.isExpired()){
                LogUtils.LOG_MONETIZATION(TAG,"Clearing expired ad");
                if(network != null && !network.getNetworkName().toLowerCase().contains("facebook")){
                    continue;
                }
                adIterator.remove();
            }
        }
    }
}
