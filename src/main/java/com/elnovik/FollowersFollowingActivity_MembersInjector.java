/*
 * Dagger member injector for FollowersFollowingActivity. It holds two providers and, on each
 * injectMembers call, writes a freshly obtained ManagersProvider and NetworkService into the
 * activity's fields. create is a static factory that returns the same kind of object as the
 * constructor.
 */
package com.elnovik;

import com.elnovik.connection.NetworkService;
import com.elnovik.di.ManagersProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FollowersFollowingActivity_MembersInjector
    implements MembersInjector<FollowersFollowingActivity> {
  private final Provider<ManagersProvider> managersProvider;

  private final Provider<NetworkService> networkServiceProvider;

  public FollowersFollowingActivity_MembersInjector(
      Provider<ManagersProvider> managersProvider,
      Provider<NetworkService> networkServiceProvider) {
    // These asserts run only when Java assertions are enabled; otherwise a null provider is
    // accepted here and fails later on get().
    assert managersProvider != null;
    this.managersProvider = managersProvider;
    assert networkServiceProvider != null;
    this.networkServiceProvider = networkServiceProvider;
  }

  public static MembersInjector<FollowersFollowingActivity> create(
      Provider<ManagersProvider> managersProvider,
      Provider<NetworkService> networkServiceProvider) {
    return new FollowersFollowingActivity_MembersInjector(managersProvider, networkServiceProvider);
  }

  @Override
  public void injectMembers(FollowersFollowingActivity instance) {
    // A null target is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.managersProvider = managersProvider.get();
    instance.networkService = networkServiceProvider.get();
  }

  /**
   * Sets only networkService and leaves managersProvider as it was.
   */
  public static void injectNetworkService(
      FollowersFollowingActivity instance, Provider<NetworkService> networkServiceProvider) {
    instance.networkService = networkServiceProvider.get();
  }
}
