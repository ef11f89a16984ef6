/*
 * Supplies the app-wide object graph: the application context, an OkHttpClient with an on-disk
 * cache, a Gson with a SoapboxEntry adapter, a Retrofit built on both, the NetworkService API from
 * that Retrofit, and the Soapbox store and manager. Bindings marked @Singleton are built once per
 * component. Retrofit and ManagersProvider are built again for each request. Because
 * NetworkService is a singleton, it keeps the base URL the current locale gave when it was first
 * built.
 */
package com.elnovik.di;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elnovik.connection.CurlLoggingInterceptor;
import com.elnovik.connection.NetworkService;
import com.elnovik.connection.ElnovikInterceptor;
import com.elnovik.database.SoapboxDBAdapter;
import com.elnovik.database.SoapboxStore;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.api.SoapboxEntryGsonAdapter;
import com.elnovik.locale.LocaleManager;

import dagger.Module;
import dagger.Provides;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class AppModule {
    /**
     * The application instance, handed out as Context and used as the root of the HTTP cache
     * directory.
     */
    private final ElnoVikApplication app;

    public AppModule(ElnoVikApplication app) {
        this.app = app;
    }

    @Provides
    @Singleton
    Context provideApplicationContext() {
        return app;
    }

    @Provides
    @Singleton
    OkHttpClient okHttpClient(){
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE makes this interceptor log nothing even though it is added to the chain.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        // 8 * 1024 * 1024 = 8,388,608 bytes, the most the HttpCache directory under the app's
        // cache dir may hold.
        int cacheSize = 8 * 1024 * 1024;
        File cacheDirectory = new File(app.getCacheDir().getAbsolutePath(), "HttpCache");
        Cache cache = new Cache(cacheDirectory, cacheSize);
        // Application interceptors run in the order added, ElnovikInterceptor first. The
        // network interceptor is skipped for responses served from the cache.
        return new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .cache(cache)
                .addInterceptor(new ElnovikInterceptor())
                .addNetworkInterceptor(new CurlLoggingInterceptor())
                .addInterceptor(loggingInterceptor)
                .build();
    }

    /**
     * Unscoped, so each injection reads the locale's content host afresh, but a singleton consumer
     * such as NetworkService keeps the first one it got.
     */
    @Provides
    Retrofit retrofit(OkHttpClient client, Gson gson) {
        return new Retrofit.Builder()
                .client(client)
                .baseUrl(LocaleManager.getInstance().getCurrentLocale().getContentHost())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    @Provides
    @Singleton
    Gson provideGson() {
        return new GsonBuilder()
                .registerTypeAdapter(SoapboxEntry.class, new SoapboxEntryGsonAdapter())
                .create();
    }

    @Provides
    @Singleton
    NetworkService soapboxNetworkService(Retrofit retrofit) {
        return retrofit.create(NetworkService.class);
    }

    @Provides
    @Singleton
    SoapboxManager soapboxManager(NetworkService networkService, SoapboxStore store) {
        return new SoapboxManager(app, networkService, store);
    }

    @Provides
    ManagersProvider managersProvider(){
        return new ManagersProvider(app);
    }

    @Provides
    @Singleton
    SoapboxStore soapboxStore() {
        // Delegates to SoapboxDBAdapter.getInstance with the application.
        return SoapboxDBAdapter.getInstance(app);
    }
}
