/*
 * Fills the managersProvider field of a BaseActivity from a Provider. create wraps a provider in
 * an injector, and injectMembers sets the field on one instance after rejecting null. The static
 * injectManagersProvider sets the field without that null check.
 */
package com.elnovik;

import com.elnovik.di.ManagersProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<ManagersProvider> managersProvider;

  public BaseActivity_MembersInjector(Provider<ManagersProvider> managersProvider) {
    // This check runs only when Java assertions are enabled.
    assert managersProvider != null;
    this.managersProvider = managersProvider;
  }

  public static MembersInjector<BaseActivity> create(Provider<ManagersProvider> managersProvider) {
    return new BaseActivity_MembersInjector(managersProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called again for every instance injected.
    instance.managersProvider = managersProvider.get();
  }

  public static void injectManagersProvider(
      BaseActivity instance, Provider<ManagersProvider> managersProvider) {
    instance.managersProvider = managersProvider.get();
  }
}
