package com.elnovik.nfa;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.utilities.LogUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the native ads configuration of one ad unit from the content host:
 * GET contentHost + "config/<subsystem>/nfa.json", which holds
 * {"units": {"<unit>": NFAResponse}, "sources": {"<source>": {"<unit>": NFAResponse}}}.
 */
public class ConfigFetcher {

    private static final String TAG = ConfigFetcher.class.getSimpleName();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ConfigFetcher(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Fetches the configuration in the background and answers on the main thread.
     *
     * @param adType   the ad type (0 summary, 1 community, 2 comments, 3 item view, 4 full content)
     *                 whose ad unit is wanted
     * @param source   a news source whose own configuration of the unit wins when it has one, or
     *                 null for the unit's default configuration
     * @param listener gets the unit's configuration with its networks sorted by priority, or
     *                 onError when the request fails, the answer cannot be read, or the unit has
     *                 no networks
     */
    public void fetchConfig(final int adType, @Nullable final String source, @NonNull final onConfigFetchedListener listener) {
        final String adUnit = getAdUnit(adType);
        Request request = new Request.Builder().url(getConfigUrl()).build();
        LogUtils.LOG_MONETIZATION(TAG, "Fetching config for %s, source %s", adUnit, source);
        HTTPSConnection.getClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.LOGE(TAG, "NFA config request failed", e);
                postError(listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        LogUtils.LOGW(TAG, "NFA config answered " + response.code());
                        postError(listener);
                        return;
                    }
                    NFAConfig config = new Gson().fromJson(response.body().string(), NFAConfig.class);
                    final NFAResponse unitConfig = selectUnit(config, adUnit, source);
                    if (unitConfig == null || unitConfig.getNetworks().isEmpty()) {
                        LogUtils.LOGW(TAG, "No networks configured for " + adUnit);
                        postError(listener);
                        return;
                    }
                    prepareNetworks(unitConfig, adUnit);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetched(unitConfig);
                        }
                    });
                } catch (RuntimeException e) {
                    LogUtils.LOGE(TAG, "Unreadable NFA config", e);
                    postError(listener);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void postError(final onConfigFetchedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError();
            }
        });
    }

    @Nullable
    private static NFAResponse selectUnit(@Nullable NFAConfig config, String adUnit, @Nullable String source) {
        if (config == null) {
            return null;
        }
        if (!TextUtils.isEmpty(source) && config.sources != null) {
            Map<String, NFAResponse> sourceUnits = config.sources.get(source);
            if (sourceUnits != null && sourceUnits.get(adUnit) != null) {
                NFAResponse response = sourceUnits.get(adUnit);
                response.sourceUsed = source;
                return response;
            }
        }
        return config.units == null ? null : config.units.get(adUnit);
    }

    private static void prepareNetworks(NFAResponse response, String adUnit) {
        List<Network> networks = response.getNetworks();
        // NFADelegate takes the first network as the best and the last one as the worst.
        Collections.sort(networks, new Comparator<Network>() {
            @Override
            public int compare(Network a, Network b) {
                return a.getPriority() < b.getPriority() ? -1 : (a.getPriority() == b.getPriority() ? 0 : 1);
            }
        });
        for (Network network : networks) {
            network.setAdUnit(adUnit);
            network.ensureCustomFields();
        }
    }

    private static String getConfigUrl() {
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        return String.format("%1$sconfig/%2$s/nfa.json", locale.getContentHost(), locale.getSubsystem());
    }

    /**
     * @return the ad unit name of an ad type, the key of its configuration
     */
    public static String getAdUnit(int adType) {
        switch (adType) {
            case 0:
                return "summary";
            case 1:
                return "community";
            case 2:
                return "comments";
            case 3:
                return "item_view";
            case 4:
                return "full_content";
            default:
                return "unknown";
        }
    }

    /**
     * @return the name of an ad type for logs and analytics, or "" for an unknown type
     */
    public static String adTypeToString(int adType) {
        switch (adType) {
            case 0:
                return "Summary";
            case 1:
                return "Community";
            case 2:
                return "Comments";
            case 3:
                return "ItemView";
            case 4:
                return "FullContent";
            default:
                return "";
        }
    }

    public interface onConfigFetchedListener {
        void onFetched(@NonNull NFAResponse response);

        void onError();
    }

    /**
     * The whole configuration document.
     */
    private static class NFAConfig {
        Map<String, NFAResponse> units;
        Map<String, Map<String, NFAResponse>> sources;
    }
}
