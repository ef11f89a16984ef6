/*
 * Fills the managersProvider field of a BaseFragment from a Provider, following Dagger's
 * MembersInjector contract. Each call asks the provider for a value, so whether fragments share
 * one ManagersProvider depends on the provider's scope.
 */
package com.elnovik.fragments;

import com.elnovik.di.ManagersProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseFragment_MembersInjector implements MembersInjector<BaseFragment> {
  private final Provider<ManagersProvider> managersProvider;

  public BaseFragment_MembersInjector(Provider<ManagersProvider> managersProvider) {
    assert managersProvider != null;
    this.managersProvider = managersProvider;
  }

  public static MembersInjector<BaseFragment> create(
      Provider<ManagersProvider> managersProvider) {
    return new BaseFragment_MembersInjector(managersProvider);
  }

  @Override
  public void injectMembers(BaseFragment instance) {
    // A null target is refused up front with a NullPointerException instead of failing on the
    // field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.managersProvider = managersProvider.get();
  }

  public static void injectManagersProvider(
      BaseFragment instance, Provider<ManagersProvider> managersProvider) {
    instance.managersProvider = managersProvider.get();
  }
}
