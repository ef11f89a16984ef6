/*
 * Builds the app's object graph from AppModule by chaining Provider instances, and injects
 * activities, fragments and a dialog. DoubleCheck memoizes a provider, so the OkHttpClient, store,
 * Gson, NetworkService and SoapboxManager are each made once per component, on their first get().
 * managersProvider is not wrapped, so it is not memoized here. Each inject call builds a fresh
 * members injector from the shared providers.
 */
package com.elnovik.di;

import com.elnovik.BaseActivity;
import com.elnovik.BaseActivity_MembersInjector;
import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.ComposeSoapboxEntryActivity_MembersInjector;
import com.elnovik.FollowersFollowingActivity;
import com.elnovik.FollowersFollowingActivity_MembersInjector;
import com.elnovik.connection.NetworkService;
import com.elnovik.database.SoapboxStore;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.fragments.BaseFragment;
import com.elnovik.fragments.BaseFragment_MembersInjector;
import com.elnovik.fragments.DismissAnswerComposeDialog;
import com.elnovik.fragments.DismissAnswerComposeDialog_MembersInjector;
import com.google.gson.Gson;

import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * The app's component over {@link AppModule}, wired by hand from the module's factories and the
 * members injectors; singletons are created once, on first use.
 */
public final class AppComponent {
    private final Provider<Gson> gsonProvider;
    private final Provider<NetworkService> networkServiceProvider;
    private final Provider<SoapboxManager> soapboxManagerProvider;
    private final Provider<ManagersProvider> managersProvider;

    public AppComponent(final AppModule module) {
        // The client is made only when the network service is first needed.
        final Provider<OkHttpClient> clientProvider = DoubleCheck.provider(module::okHttpClient);
        Provider<SoapboxStore> storeProvider = DoubleCheck.provider(AppModule_SoapboxStoreFactory.create(module));
        gsonProvider = DoubleCheck.provider(module::provideGson);
        // The lambda builds Retrofit on its first get() from the memoized client and Gson, so
        // Retrofit and the service are created once.
        networkServiceProvider = DoubleCheck.provider(
                () -> module.soapboxNetworkService(module.retrofit(clientProvider.get(), gsonProvider.get())));
        // SoapboxManager receives the same NetworkService that provideNetworkService returns,
        // along with the shared store.
        soapboxManagerProvider = DoubleCheck.provider(
                AppModule_SoapboxManagerFactory.create(module, networkServiceProvider, storeProvider));
        managersProvider = AppModule_ManagersProviderFactory.create(module);
    }

    public void inject(BaseActivity activity) {
        BaseActivity_MembersInjector.create(managersProvider).injectMembers(activity);
    }

    public void inject(ComposeSoapboxEntryActivity activity) {
        ComposeSoapboxEntryActivity_MembersInjector.create(managersProvider, soapboxManagerProvider).injectMembers(activity);
    }

    public void inject(FollowersFollowingActivity activity) {
        FollowersFollowingActivity_MembersInjector.create(managersProvider, networkServiceProvider).injectMembers(activity);
    }

    public void inject(BaseFragment fragment) {
        BaseFragment_MembersInjector.create(managersProvider).injectMembers(fragment);
    }

    public void inject(DismissAnswerComposeDialog dialog) {
        // This dialog gets only the soapbox manager, not managersProvider.
        DismissAnswerComposeDialog_MembersInjector.create(soapboxManagerProvider).injectMembers(dialog);
    }

    public NetworkService provideNetworkService() {
        return networkServiceProvider.get();
    }

    public Gson provideGson() {
        return gsonProvider.get();
    }

    public SoapboxManager provideSoapboxManager() {
        return soapboxManagerProvider.get();
    }
}
