/*
 * Produces a ManagersProvider by calling AppModule.managersProvider on the stored module each time
 * get runs, with no caching here. A null result makes Preconditions.checkNotNull throw a
 * NullPointerException carrying the given message.
 */
package com.elnovik.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ManagersProviderFactory implements Factory<ManagersProvider> {
  private final AppModule module;

  public AppModule_ManagersProviderFactory(AppModule module) {
    // The assert runs only when JVM assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public ManagersProvider get() {
    return Preconditions.checkNotNull(
        module.managersProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ManagersProvider> create(AppModule module) {
    return new AppModule_ManagersProviderFactory(module);
  }

  /** Proxies {@link AppModule#managersProvider()}. */
  public static ManagersProvider proxyManagersProvider(AppModule instance) {
    // Calls the module directly, skipping the null check done in get.
    return instance.managersProvider();
  }
}
