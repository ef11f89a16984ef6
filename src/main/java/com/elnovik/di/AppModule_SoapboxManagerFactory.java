/*
 * Produces a SoapboxManager from AppModule.soapboxManager, pulling a NetworkService and a
 * SoapboxStore from their providers on each get call. Both are therefore resolved when a manager
 * is requested, not when the factory is built. A null result makes checkNotNull throw a
 * NullPointerException with the stated message. Any caching of the manager as a singleton happens
 * outside this class, since get calls the module every time.
 */
package com.elnovik.di;

import com.elnovik.connection.NetworkService;
import com.elnovik.database.SoapboxStore;
import com.elnovik.features.soapbox.SoapboxManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_SoapboxManagerFactory implements Factory<SoapboxManager> {
  private final AppModule module;

  private final Provider<NetworkService> networkServiceProvider;

  private final Provider<SoapboxStore> storeProvider;

  public AppModule_SoapboxManagerFactory(
      AppModule module,
      Provider<NetworkService> networkServiceProvider,
      Provider<SoapboxStore> storeProvider) {
    assert module != null;
    this.module = module;
    assert networkServiceProvider != null;
    this.networkServiceProvider = networkServiceProvider;
    assert storeProvider != null;
    this.storeProvider = storeProvider;
  }

  @Override
  public SoapboxManager get() {
    // The providers are read in argument order, network service first and store second.
    return Preconditions.checkNotNull(
        module.soapboxManager(networkServiceProvider.get(), storeProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SoapboxManager> create(
      AppModule module,
      Provider<NetworkService> networkServiceProvider,
      Provider<SoapboxStore> storeProvider) {
    return new AppModule_SoapboxManagerFactory(module, networkServiceProvider, storeProvider);
  }

  /** Proxies {@link AppModule#soapboxManager(NetworkService, SoapboxStore)}. */
  public static SoapboxManager proxySoapboxManager(
      AppModule instance, NetworkService networkService, SoapboxStore store) {
    // Passes arguments the caller already holds straight to the module, with no null check on the
    // result.
    return instance.soapboxManager(networkService, store);
  }
}
