/*
 * Decides whether the app should show ads from three sources: an in-app billing service for the
 * ad-removal purchase and its price, a trial server reached over HTTP, and a per-user ads-free
 * flag from a profile endpoint. Adding a listener binds the billing service. Once the service
 * connects and reports billing support, checkAdRemovalStatus runs all three checks on a background
 * thread into a fresh IABData. Back on the main thread it stores the flags in SharedPreference,
 * notifies listeners and may send local broadcasts. Removing the last listener unbinds, and the
 * static helpers read only the stored flags.
 */
package com.elnovik.utilities;

import static com.elnovik.utilities.LogUtils.LOGD;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsRemovalHelper {

    private static AdsRemovalHelper instance;
    public static String TAG = AdsRemovalHelper.class.getCanonicalName();
    private final Context context;
    /**
     * Null until onServiceConnected and again after a disconnect. The billing calls dereference it
     * directly, so they may only run while the service is connected.
     */
    private IInAppBillingService mService;
    /**
     * Set only after the service connects and confirms in-app billing support. It gates both
     * bindIAB and checkAdRemovalStatus.
     */
    private boolean isIABSetupDone;
    private ServiceConnection mServiceConn;
    private final HTTPSConnection client;
    /**
     * Timing marks for the log. start is taken when binding begins, and end is taken after binding
     * and after each status check, so the status-check log measures from the start of binding.
     */
    private long start;
    private long end;
    /**
     * Holds the result of bindService, so a failed bind leaves it false and the next addListener
     * tries to bind again.
     */
    private boolean isServiceBounded;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String AD_REMOVAL_SKU = "ads_removal";
    public static final String TEST_SKU = "android.test.purchased";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public final static int IABHELPER_OK = 1000;
    public final static int IABHELPER_ERROR = -1000;
    public final static int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Replaced by a new object at the start of each status check on a worker thread. It is
     * volatile so main-thread readers such as showAds see the new reference, and it is null until
     * the first check begins.
     */
    private volatile IABData mData;

    /**
     * Filled by String.format with the device id first and the product id second.
     */
    private String URL_FMT_TRIAL = "http://iap.billing-trials.example/api/android/check_trial/%1s/%2s";
    private ArrayList<IABEventListener> listeners;
    /**
     * When true, checkAdsFree returns isAdsFree instead of calling the profile endpoint;
     * setIsAdsFree sets it.
     */
    private boolean isAdsFreeResponseAvailable;
    private boolean isAdsFree;
    /**
     * The ads_free value stored before the latest successful check. It is compared with the new
     * value to decide whether EVENT_ADSFREE_CHANGED is sent.
     */
    private boolean lastAdsFreeState;
    private boolean firstTrialRequest; // when true trial started event is broadcasted

    /**
     * Creates the single instance on the first call. Later calls ignore their context argument and
     * return the same object.
     */
    public static AdsRemovalHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AdsRemovalHelper(context);
        }
        return instance;
    }

    /**
     * Binding happens on demand: the first listener, or any listener added after a failed bind,
     * starts the billing connection before it is registered.
     */
    public void addListener(@NonNull IABEventListener listener) {
        if (!isServiceBounded) {
            bindIAB();
        }
        listeners.add(listener);
    }

    /**
     * Unbinds once no listeners remain, so a listener that stays registered keeps the service
     * bound.
     */
    public void removeListener(@NonNull IABEventListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            unbindIAB();
        }
    }

    /**
     * Precondition: the billing service must be connected. On an OK response the purchase flow is
     * launched, and its result arrives in the activity's onActivityResult with request code 1001.
     * An already-owned item is only logged, and any other code is ignored.
     */
    public void purchaseAdRemoval(Activity activity) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(),
                    AD_REMOVAL_SKU, ITEM_TYPE_INAPP, null);

            int resCode = buyIntentBundle.getInt("RESPONSE_CODE");
            if (resCode == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), 0, 0, 0);
            }else if(resCode == RESULT_ITEM_ALREADY_OWNED){
                LOGW(TAG, " item already owned!");
            }

        } catch (IntentSender.SendIntentException | RemoteException e) {
            e.printStackTrace();
        }

    }

    public void checkAdRemovalStatus() {
        LOGI(TAG,"checkAdRemovalStatus()");
        // Groups as (not logged in and not silently logged in) or setup not done. Either case
        // skips the whole check, so listeners hear nothing.
        if (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently() || !isIABSetupDone) {
            LOGI(TAG, "Not logged in or IAB setup isn't done, skipping checkAdRemovalStatus");
            return;
        }

        AsyncTask<Void, Void, Boolean> queryTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // A fresh IABData means flags from a previous check never carry over. Fields a
                // check does not set keep their false, zero or null defaults.
                mData = new IABData();
                // All three checks run before their results are combined. A failing trial check
                // therefore does not stop the purchase and ads-free checks from filling mData.
                boolean handledTrial = checkTrial();
                boolean handledPurchase = checkPurchase();
                boolean handledAdsFree = checkAdsFree();
                end = System.currentTimeMillis();
                LOGI(TAG, String.format("total checkAdRemovalStatus took %d ms", end - start));
                return handledPurchase && handledTrial && handledAdsFree;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean.booleanValue()) {
                    LOGI(TAG, "doneQuery - " + mData.toString());
                    // Reads the previous ads_free value before it is overwritten. The default is
                    // the new value, so with nothing stored yet the comparison below sees no
                    // change and sends no broadcast.
                    lastAdsFreeState = SharedPreference.readBoolean("ads_free", mData.isAdFree);
                    SharedPreference.writeBoolean("ad_removal", mData.purchasedRemoval);
                    SharedPreference.writeBoolean("on_trial", mData.isInTrial);
                    SharedPreference.writeBoolean("ads_free", mData.isAdFree);


                    // Listeners hear onConnected only after the flags are persisted, so
                    // SharedPreference reads in that callback see the new values.
                    dispatchOnConnected();
                    // check if trial started event shouldbe broadcasted
                    if(firstTrialRequest)
                        broadcastEvent("EVENT_IAB_TRIAL_STARTED");
                    // send adsfree changed broadcast
                    if(lastAdsFreeState != mData.isAdFree)
                        broadcastEvent("EVENT_ADSFREE_CHANGED");
                } else {
                    dispatchOnError(IABHELPER_ERROR);
                }

                // Runs on both outcomes, so after a failed check the next comparison starts from
                // whatever ads-free value the partial data held.
                lastAdsFreeState = mData.isAdFree;
                super.onPostExecute(aBoolean);
            }
        };
        // The thread pool executor lets this check run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Returns true with the cached value once setIsAdsFree has been called; otherwise it posts the
     * base user JSON to the profile endpoint. A successful reply without an adsFree field counts
     * as not ads-free. A failed HTTP reply, a false success flag, or any parse or missing-field
     * exception leaves mData.isAdFree false and returns false.
     */
    private boolean checkAdsFree() {
        if(isAdsFreeResponseAvailable){
            mData.isAdFree = isAdsFree;
            return true;
        }
        boolean result = false;
        try {
            Response response = client.post(UserProfileManager.URL_PERSONAL_ENG,
                    CommentsManager.getBaseJsonObject().toString());
            if (response.isSuccessful()) {
                String respStr = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject root = parser.parse(respStr).getAsJsonObject();
                JsonElement success = root.get("success");
                if (success.getAsBoolean()) {
                    boolean adsFree = false;
                    if (root.has("adsFree")) {
                        JsonElement jsonElement = root.get("adsFree");
                        adsFree = jsonElement.getAsBoolean();
                    }
                    mData.isAdFree = adsFree;
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the cached trial flag, which is false when nothing is stored. checkTrial and
     * successful status checks keep it current.
     */
    public static boolean onTrial() {
        return SharedPreference.readBoolean("on_trial", false);
    }

    /**
     * Checks Whether ads should be shown.
     * @return true if ads should be shown, false otherwise.
     */
    public boolean showAds() {
        // Before the first check starts, mData is null and showAds returns false, so no ads are
        // shown until the status is known.
        if (mData != null)
            LOGI(TAG, "showAds() " + mData.toString());
        return mData != null &&
                !mData.isInTrial && !mData.purchasedRemoval && !mData.isAdFree;
    }

    public boolean purchasedAdRemoval() {
        return mData != null && mData.purchasedRemoval;
    }


    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * For a package a.b this yields a.b.ads.
     */
    public String getProductId() {
        return context.getPackageName() + ".ads";
    }

    public boolean startedTrial() {
        return SharedPreference.readBoolean("started_trial", false);
    }

    /**
     * Takes one of three paths. A trial never started means no trial and no request. A trial
     * started earlier but cached as off, outside the first request after beginTrial, also means no
     * trial without a request. Otherwise the trial server is asked, and only that path can return
     * false, for an empty reply or one that fails to parse.
     */
    private boolean checkTrial() {
        boolean result = true;
        if (!startedTrial()) {
            mData.isInTrial = false;
        } else if(!onTrial() && !firstTrialRequest){
            // started trial earlier and no longer in trial period
           mData.isInTrial = false;
        }
        else {

            String urlRequestStr = String.format(URL_FMT_TRIAL, getDeviceId(), getProductId());

            String dataFromServer = client.getDataFromServer(urlRequestStr);
            if (!TextUtils.isEmpty(dataFromServer)) {
                try {
                    Gson gson = new Gson();
                    // Gson maps the reply onto IABData fields by name, so fields missing from the
                    // reply stay zero or false.
                    IABData data = gson.fromJson(dataFromServer, IABData.class);
                    mData.isInTrial = data.isInTrial;
                    mData.timeToExpiration = data.timeToExpiration;
                    mData.trialEndDate = data.trialEndDate;

                    // the trial is over once its end date has passed
                    long currentMillis = System.currentTimeMillis();
                    // If the reply has no trialEndDate it stays 0, so any current time is past it
                    // and the trial counts as over even when the server said isInTrial.
                    if(currentMillis >= mData.trialEndDate){
                        mData.isInTrial = false;
                    }

                    // Keeps the cached flag in step, so once the trial ends, onTrial and the
                    // no-request path above avoid the network.
                    SharedPreference.writeBoolean("on_trial",mData.isInTrial);

                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Consumes every owned in-app purchase, not only ad removal, and skips entries whose JSON has
     * no purchaseToken. It then re-runs the status check so the stored flags follow the consumed
     * state.
     */
    public void consumePurchase() {
        try {
            Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                if (purchaseDataList != null && !purchaseDataList.isEmpty()) {
                    for (String purchaseData : purchaseDataList) {

                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String purchaseToken = jo.getString("purchaseToken");
                            mService.consumePurchase(3, context.getPackageName(), purchaseToken);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        checkAdRemovalStatus();
    }

    /**
     * Calls  {@code getPurchases} and iterates over the results checking
     * if the {@code ads_removal} is there. If
     * it is, it marks {@code mData.purchasedRemoval}
     * as true.
     *
     * @return false if querying the billing service failed, otherwise true.
     */
    private boolean checkPurchase() {
        boolean result = false;
        try {
            Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // check prices
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add(AD_REMOVAL_SKU);
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                // Looks up the ad-removal price, which is stored only when a returned productId
                // matches AD_REMOVAL_SKU; otherwise getAdsRemovalPrice stays empty. A failed
                // details response does not change the result.
                Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);

                int responseSku = skuDetails.getInt("RESPONSE_CODE");
                if (responseSku == BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> responseList
                            = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (responseList != null) {
                        for (String thisResponse : responseList) {
                            // A malformed details entry throws a JSONException. The outer catch
                            // turns it into a false result and the owned-item check is skipped.
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            if (sku.equals(AD_REMOVAL_SKU))
                                mData.adRemovalPrice = price;
                        }
                    }
                }
                // check items
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                if (ownedSkus != null && !ownedSkus.isEmpty()) {
                    // Any owned SKU equal to AD_REMOVAL_SKU sets the flag. Nothing here clears it,
                    // because the fresh IABData already starts it as false.
                    for (int i = 0; i <  ownedSkus.size(); ++i) {
                        String sku =  ownedSkus.get(i);
                        if (!TextUtils.isEmpty(sku) && sku.equals(AD_REMOVAL_SKU)) {
                            mData.purchasedRemoval = true;
                        }
                    }
                    result = true;
                } else {
                    mData.purchasedRemoval = false;
                    result = true;
                }
            } else {
                // A non-OK purchases response still counts as handled and leaves purchasedRemoval
                // false.
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Marks the trial as started and sets firstTrialRequest. The next checkTrial then asks the
     * server even though on_trial is not cached yet, and the finished check sends
     * EVENT_IAB_TRIAL_STARTED.
     */
    public void beginTrial() {
        SharedPreference.writeBoolean("started_trial", true);
        firstTrialRequest = true;
        checkAdRemovalStatus();
    }

    /**
     * Serves both as the Gson target for the trial server's reply, matched by field name, and as
     * the combined result of one status check.
     */
    public static class IABData {
        public boolean isInTrial;
        public long timeToExpiration;
        public long trialEndDate;
        public boolean purchasedRemoval;
        public String adRemovalPrice;
        public boolean isAdFree;

        public IABData() {

        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("trail ").append(isInTrial).append("\n")
                    .append("timeToExpiration ").append(timeToExpiration).append("\n")
                    .append("trialEndDate ").append(trialEndDate).append("\n")
                    .append("purchsedRemoval ").append(purchasedRemoval).append("\n")
                    .append("isAdsFree ").append(isAdFree);
            return sb.toString();
        }
    }

    /**
     * Reads mData directly, so it relies on a status check having begun.
     */
    public long getTrialEndDate() {
        return mData.trialEndDate;
    }

    /**
     * @return a string representing the ads removal item
     * price i.e $1.99. If ads
     * removal item wasn't found,
     * it returns an empty
     * String.
     */
    public String getAdsRemovalPrice() {
        if (mData != null && mData.adRemovalPrice != null)
            return mData.adRemovalPrice;
        return "";
    }

    /**
     * The status check runs asynchronously, so the broadcast and the revenue log happen before it
     * finishes. The logged price is the one from the previous check, or an empty string if none
     * was found.
     */
    public void onAdRemovalPurchased() {
        checkAdRemovalStatus();
        broadcastEvent("EVENT_AD_REMOVAL_PURCHASED");
        AnalyticsManager.logRevenue(AdsRemovalHelper.AD_REMOVAL_SKU,getAdsRemovalPrice());
    }

    /**
     * Static and based only on stored flags. With nothing stored, ad_removal defaults to true, so
     * this returns false until a check has written the flags.
     */
    public static boolean canShowAdsCached(){
        boolean onTrial = onTrial();
        boolean isAdsFree = SharedPreference.readBoolean("ads_free", false);
        boolean isAdsRemovalPurchased = SharedPreference.readBoolean("ad_removal", true);
        Log.i(TAG, String.format("canShowAdsCached: [onTrial %b,AdsFree %b,Purchased %b]",
                onTrial, isAdsFree, isAdsRemovalPurchased));
        return !onTrial && !isAdsFree && !isAdsRemovalPurchased;

    }

    /**
     * Returns early once setup is done. Otherwise it binds to the billing service in the store
     * package, and if no service resolves the intent, listeners get onError at once. Success is
     * reported later through onServiceConnected.
     */
    public void bindIAB() {

        if (isIABSetupDone) {
            LOGI(TAG,"IAB setup done, skipping binding");
            return;
        }
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        LOGI(TAG, "Binding to service.");
        start = System.currentTimeMillis();
        if (isIABSetupDone)
            throw new IllegalStateException("IAB helper is already set up or destroyed");

        LOGI(TAG, "Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                LOGI(TAG, "Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                LOGI(TAG, "Billing service connected.");
                // Converts the raw binder to the billing interface, after which the billing calls
                // in this class can run.
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();

                int response;
                try {
                    // If in-app items are unsupported or the call fails, setup stays incomplete
                    // and checkAdRemovalStatus keeps skipping.
                    response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        dispatchOnError(IABHELPER_ERROR);
                        return;
                    }
                } catch (RemoteException e) {
                    dispatchOnError(IABHELPER_ERROR);
                    e.printStackTrace();
                    return;
                }

                isIABSetupDone = true;

                end = System.currentTimeMillis();
                LOGI(TAG, String.format("binding took %d ms", end - start));

                // Setup success leads straight into a status check, so onConnected comes from that
                // check and not from binding itself.
                checkAdRemovalStatus();
            }
        };

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (intentServices != null && !intentServices.isEmpty()) {
            // service available to handle that Intent
            isServiceBounded = context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            // no service available to handle that Intent
            dispatchOnError(IABHELPER_ERROR);
        }
    }

    private void dispatchOnConnected() {
        for (IABEventListener listener :
                listeners) {
            listener.onConnected();
        }
    }

    private void dispatchOnError(int errorCode) {
        for (IABEventListener listener :
                listeners) {
            listener.onError(errorCode);
        }
    }


    /**
     * Clears isServiceBounded whenever a connection exists and was bound, but calls unbindService
     * only while mService is set, that is, after onServiceConnected and before a disconnect.
     */
    public void unbindIAB() {
        if (mServiceConn != null && isServiceBounded) {
            isServiceBounded = false;
            LOGI(TAG, "Unbinding from service.");
            if (context != null && mService != null) {
                context.unbindService(mServiceConn);
            }
        }
    }

    private AdsRemovalHelper(Context context) {

        // Keeping the application context means the singleton holds no reference to an Activity
        // passed to getInstance.
        this.context = context.getApplicationContext();
        client = new HTTPSConnection(context);
        listeners = new ArrayList<>();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process that are registered
     * for the event name as the action get it. The intent carries no extras.
     */
    private void broadcastEvent(String event) {
        Intent intent = new Intent(event);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }

    /**
     * After this call, checkAdsFree returns this value and skips the profile request.
     */
    public void setIsAdsFree(boolean isAdsFree) {
        LOGD(TAG, "Setting isAdsFree =" + isAdsFree);
        isAdsFreeResponseAvailable = true;
        this.isAdsFree = isAdsFree;
    }


    public interface IABEventListener {
        /**
         * Called when {@link AdsRemovalHelper#checkAdRemovalStatus()}
         * finishes successfully.
         */
        void onConnected();
        /**
         * Every call site in this class passes IABHELPER_ERROR: no billing service found, billing
         * unsupported or failing, or a failed status check.
         */
        void onError(int errorCode);
    }


}
