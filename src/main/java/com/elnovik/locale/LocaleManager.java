/*
 * Holds the app's current content locale as a lazily created singleton and builds feed API URLs
 * from it. The constructor picks the persisted "current_locale" language, defaulting to the locale
 * whose hosts and subsystem match the app config. If no listed locale has that language, it builds
 * one from the config hosts instead. setLocale switches the locale. When the language differs from
 * the persisted one, it also queues a registration-deletion task for the old host, broadcasts
 * "event_language_changed", refreshes the URLs of other managers and clears DataManager. The URL
 * builders append formatted paths to the locale's hosts and add sort and proprietaryContent query
 * parameters. interceptURL rewrites an outgoing request's host and first path segment to match the
 * current locale.
 */
package com.elnovik.locale;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovik.connection.NetworkService;
import com.elnovik.connection.ServerKeyRecoveryInterceptor;
import com.elnovik.data.DataManager;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Topic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.DeleteRegistrationTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UrlEncoder;

import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class LocaleManager {

    public static final String TAG = LocaleManager.class.getSimpleName();

    /**
     * Created on the first getInstance call; construction reads the application config and its
     * locale list, so the application instance must be set up first.
     */
    private static LocaleManager mInstance;

    private SourceLocale mCurrentLocale;

    public static LocaleManager getInstance() {
        if (mInstance == null) {
            mInstance = new LocaleManager();
        }

        return mInstance;
    }

    private LocaleManager() {
        List<SourceLocale> locales = getAvailableLocales();
        String defaultLang = findDefaultLang();
        String currentLang = SharedPreference.readString("current_locale", defaultLang);
        for (SourceLocale current : locales) {
            if (currentLang.equals(current.getLang())) {
                LogUtils.LOGI(TAG, "Found locale " + currentLang);
                mCurrentLocale = current;
                break;
            }
        }

        // No listed locale has the stored language: the language is kept and paired with the hosts
        // and subsystem from the app config.
        if (mCurrentLocale == null) {
            LogUtils.LOGI(TAG, "No locale found using a default one");
            ElnovikConfig config = ElnoVikApplication.getInstance().config;
            mCurrentLocale = new SourceLocale(currentLang, config.staticContentHost, config.contentHost, config.subsystem);
        }
    }

    /**
     * A language that matches no listed locale changes nothing and is not persisted.
     */
    public void setLocale(String locale, Context context) {
        List<SourceLocale> locales = ElnoVikApplication.getInstance().getSourceLocales();
        SourceLocale lastLocale = mCurrentLocale;
        for (SourceLocale current : locales) {
            if (current.getLang().equals(locale)) {
                mCurrentLocale = current;

                // isNewLocale compares against the persisted preference, not lastLocale, so the
                // write below must stay after this check. Writing first would make every switch
                // look unchanged.
                if (isNewLocale(current)) {
                    // Given the previous locale's content host and subsystem, since mCurrentLocale
                    // already points at the new one.
                    new DeleteRegistrationTaskV7(context.getApplicationContext()).execute(lastLocale.getContentHost(), lastLocale.getSubsystem());
                    // LocalBroadcastManager.sendBroadcast only queues delivery to the main thread.
                    // When setLocale runs there, receivers run after the URL updates below.
                    broadcastEvent(context);
                    CommentsManager.updateURLs();
                    UserProfileManager.updateURLs();
                    TagsManager.updateURLs();
                    MassiveInviteManager.updateURLs();
                    ServerKeyRecoveryInterceptor.onLocaleChanged();
                    DataManager.getInstance().clear();
                    AnalyticsManager.log("User changed language", EventParameter.from("Locale",locale));
                    AnalyticsManager.setUserProperty("Feed locale",locale);
                }

                SharedPreference.writeString("current_locale", current.getLang());
                break;
            }
        }
    }

    private void broadcastEvent(Context context){
        Intent intent = new Intent("event_language_changed");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    private boolean isNewLocale(SourceLocale newLocale) {
        return !SharedPreference.readString("current_locale", findDefaultLang()).equals(newLocale.getLang());
    }

    /**
     * Maps 101 to 24 and 102 to 0; any other value, such as 103, gives 7 * 24 = 168. The result
     * becomes a path segment in the feed URLs.
     */
    public int getTimePerspective(int perspective) {
        int timePerspective;

        if (perspective == 101) {
            timePerspective = 24;
        } else if (perspective == 102) {
            timePerspective = 0;
        } else {
            timePerspective = 7 * 24;
        }
        return timePerspective;
    }

    /**
     * Perspective 103 adds sortBy=discussed, 102 adds sortBy=newest, and any other value, such as
     * -1, adds no sort. HttpUrl.parse returns null for a string it cannot parse, so newBuilder
     * would then throw.
     */
    private String addRequiredParameters(String url, int perspective, boolean addProprietaryContentParam) {
        HttpUrl.Builder builder = HttpUrl.parse(url)
                .newBuilder();

        if (perspective == 103) {
            builder.addQueryParameter("sortBy", "discussed");
        } else if (perspective == 102) {
            builder.addQueryParameter("sortBy", "newest");
        }
        if (addProprietaryContentParam) {
            builder.addQueryParameter("proprietaryContent", "1");
        }

        return builder.build().toString();
    }

    public String getAllNewsURL(int from, int recordsToFetch, int perspective) {
        String apiUrl;

        apiUrl = getCurrentLocale().getStaticContentHost();

        int timePerspective = getTimePerspective(perspective);

        // The time perspective (%5$d) comes right after the subsystem. For example, from 0, 20
        // records and perspective 102 give ".../get_mixed_summary_global/0/<encoded All
        // Topics>/0/20.json?sortBy=newest&proprietaryContent=1". The static host must end with a
        // slash for the concatenation to form a path.
        apiUrl += String.format("api6/%1$s/get_mixed_summary_global/%5$d/%2$s/%3$d/%4$d.json", getCurrentLocale().getSubsystem(), UrlEncoder.encode("All Topics"), from,
                recordsToFetch, timePerspective);

        return addRequiredParameters(apiUrl, perspective, true);
    }

    public String getMyTopicsURL(int from, int recordsToFetch, int perspective, List<Topic> topics) {
        int timePerspective = getTimePerspective(perspective);

        String apiUrl = getCurrentLocale().getStaticContentHost();

        // Segment order is time perspective, from, record count, then the topic path built by
        // getMyTopicUrl; the record count is formatted with %s, which prints the integer as
        // decimal.
        apiUrl += String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json", getCurrentLocale().getSubsystem()
                , from
                , recordsToFetch
                , CommonUtilities.getMyTopicUrl(topics)
                , timePerspective);

        return addRequiredParameters(apiUrl, perspective, true);
    }

    public String getNotificationsURL(int from, int recordsToFetch) {
        String apiUrl;

        apiUrl = getCurrentLocale().getStaticContentHost();

        // Unlike the other feed builders, this one adds no query parameters.
        return apiUrl + String.format("api3/%1$s/get_notifications_summary/%2$d/%3$s.json", mCurrentLocale.getSubsystem(), from, recordsToFetch);
    }

    public String getTopicURL(int from, int recordsToFetch, String mSelectedTopic, int perspective) {
        int timePerspective = getTimePerspective(perspective);

        String apiUrl = getCurrentLocale().getStaticContentHost();

        // Same path shape as getMyTopicsURL, with one URL-encoded topic in place of the topic
        // list.
        apiUrl += String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json", mCurrentLocale.getSubsystem()
                , from
                , recordsToFetch
                , UrlEncoder.encode(mSelectedTopic)
                , timePerspective);

        return addRequiredParameters(apiUrl, perspective, true);
    }

    public String getSingleClusterURL(long itemID) {

        String apiUrl = String.format("%1$sapi6/%2$s/get_cluster_global/%3$d.json", getCurrentLocale().getStaticContentHost(), getCurrentLocale().getSubsystem(), itemID);

        // -1 matches neither sort branch, so only proprietaryContent=1 is added.
        return addRequiredParameters(apiUrl, -1, true);
    }

    public SourceLocale getCurrentLocale() {
        return mCurrentLocale;
    }


    public List<SourceLocale> getAvailableLocales() {
        return ElnoVikApplication.getInstance().getSourceLocales();
    }

    public boolean isDeviceForeignLocaleSupported() {
        boolean supported = false;
        Locale userLocale = Locale.getDefault();
        // A device set to English always yields false, even if English is one of the listed
        // locales.
        if (!userLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {

            List<SourceLocale> locales = getAvailableLocales();
            for (SourceLocale current : locales) {
                if (userLocale.getLanguage().equals(current.getLang())) {
                    supported = true;
                    break;
                }
            }
        }
        return supported;
    }

    public String findDefaultLang() {
        ElnovikConfig config = ElnoVikApplication.getInstance().config;

        String defaultLang = "";

        List<SourceLocale> locales = getAvailableLocales();
        for (SourceLocale current : locales) {
            // The first locale whose content host, static host and subsystem all equal the
            // config's wins; if none matches, the initial value is returned unchanged.
            if (current.getContentHost().equals(config.contentHost) && current.getStaticContentHost().equals(config.staticContentHost) && current.getSubsystem().equals(config.subsystem)) {
                defaultLang = current.getLang();
                break;
            }
        }
        LogUtils.LOGI(TAG, "found default locale " + defaultLang);
        return defaultLang;
    }

    public boolean isMultiLanguage() {
        List<SourceLocale> locales = getAvailableLocales();
        // A null list or a single locale both count as not multi-language.
        return locales != null && locales.size() > 1;
    }

    /**
     * Returns the app's preview locale, or the device default if it can't be created.
     *
     * @return locale
     */
    public Locale getAppLocale() {
        Locale locale;
        try {
            String previewLocale = ElnoVikApplication.getInstance().getPreviewLocale();
            locale = new Locale(previewLocale);
        } catch (Exception e) {
            LogUtils.LOGI(TAG, "Cant return app locale, returning default one");
            locale = Locale.getDefault();
        }
        return locale;
    }

    public boolean isForeignLanguage() {
        // Always false when only one locale is available, whatever its language.
        return isMultiLanguage() && !mCurrentLocale.getLang().equals(Locale.ENGLISH.getLanguage());
    }

    public String getItemUrl(long itemId, boolean isProprietaryContent) {
        String url;
        url = String.format("%1$sapi3/%2$s/get_item/%3$d.json",
                mCurrentLocale.getStaticContentHost(), mCurrentLocale.getSubsystem(), itemId);

        // Passing -1 means no sort parameter; proprietaryContent is added only when the caller
        // asks for it.
        return addRequiredParameters(url, -1, isProprietaryContent);
    }

    public String getItemHTMLUrl(long itemId) {
        // Uses the fixed segment "android" where other builders use the subsystem, and adds no
        // query parameters.
        return String.format("%1$sapi3/android/get_item/%2$d.html",
                mCurrentLocale.getStaticContentHost(), itemId);
    }

    public String getRecommendationsURL() {
        // Built on the content host, not the static host used by the feed URLs.
        return String.format("%1$sconfig/%2$s/recommendations.json", mCurrentLocale.getContentHost(), mCurrentLocale.getSubsystem());
    }

    public HttpUrl interceptURL(Request request, HttpUrl url) {
        SourceLocale sourceLocale = LocaleManager.getInstance().getCurrentLocale();

        HttpUrl result;
        // The presence of this header, not its value, selects the static host over the content
        // host.
        if (request.header(NetworkService.HOST_NAME_STATIC_NAME) != null) {
            HttpUrl staticHost = HttpUrl.parse(sourceLocale.getStaticContentHost());
            String newPath = staticHost.pathSegments().get(0);
            // Keeps the scheme, port and path, but swaps in the locale host and replaces the first
            // path segment with the first segment of the locale host's path. For example, host A
            // with path /p/api6/x and a locale host B with path /q/ gives host B with path
            // /q/api6/x.
            result = url.newBuilder()
                    .host(staticHost.host())
                    .encodedPath(url.encodedPath())
                    .setPathSegment(0, newPath)
                    .build();
        } else {
            HttpUrl nonStatic = HttpUrl.parse(sourceLocale.getContentHost());
            String newPath = nonStatic.pathSegments().get(0);
            result = url.newBuilder()
                    .host(nonStatic.host())
                    .encodedPath(url.encodedPath())
                    .setPathSegment(0, newPath)
                    .build();
        }
        return result;
    }
}
