/*
 * Produces a SoapboxStore by calling AppModule.soapboxStore on each get and rejecting a null
 * result with a NullPointerException; the module is stored once at construction.
 */
package com.elnovik.di;

import com.elnovik.database.SoapboxStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_SoapboxStoreFactory implements Factory<SoapboxStore> {
  private final AppModule module;

  public AppModule_SoapboxStoreFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public SoapboxStore get() {
    return Preconditions.checkNotNull(
        module.soapboxStore(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SoapboxStore> create(AppModule module) {
    return new AppModule_SoapboxStoreFactory(module);
  }

  /** Proxies {@link AppModule#soapboxStore()}. */
  public static SoapboxStore proxySoapboxStore(AppModule instance) {
    // Calls the module directly, skipping the null check done in get.
    return instance.soapboxStore();
  }
}
