/*
 * Starts the app by reading assets/config.json into an ElnovikConfig with Gson, then building the
 * AppComponent that screens use for injection. A config that cannot be read stops startup with an
 * IllegalStateException. Static getters expose the instance and fixed feature switches.
 */
package com.elnovik.extras;

import android.app.Application;
import android.content.Context;

import com.elnovik.di.AppComponent;
import com.elnovik.di.AppModule;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.ElnovikConfig;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * The application: reads the app's config (hosts, subsystem, locales) from assets/config.json and
 * builds the component that the screens are injected from.
 */
public class ElnoVikApplication extends Application {
    private static final String CONFIG_PATH = "config.json";

    public static String kiipAppKey;
    public static String kiipAppSecret;
    public static boolean supportTopics;

    private static ElnoVikApplication instance;

    public ElnovikConfig config;
    private AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before the config is read, so getInstance is non-null even if
        // reading fails.
        instance = this;
        try (Reader reader = new InputStreamReader(getAssets().open(CONFIG_PATH), "UTF-8")) {
            config = new Gson().fromJson(reader, ElnovikConfig.class);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + CONFIG_PATH, e);
        }
        // The component is built only after the config loads, so getAppComponent returns null
        // until onCreate reaches this line.
        appComponent = new AppComponent(new AppModule(this));
    }

    public static ElnoVikApplication getApp(Context context) {
        // This cast works only while this class is the application declared for the app.
        return (ElnoVikApplication) context.getApplicationContext();
    }

    public static ElnoVikApplication getInstance() {
        return instance;
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    public Context getAppContext() {
        return this;
    }

    public List<SourceLocale> getSourceLocales() {
        // Gson leaves this list null if the JSON has no locales field.
        return config.locales;
    }

    public String getPreviewLocale() {
        return LocaleManager.getInstance().getCurrentLocale().getLang();
    }

    /**
     * This and the three switches below return fixed false values.
     */
    public static boolean isSoapboxDisabled() {
        return false;
    }

    public static boolean isUserProfileDisabled() {
        return false;
    }

    public static boolean isHebrewApp() {
        return false;
    }

    public static boolean isCropToTop() {
        return false;
    }
}
