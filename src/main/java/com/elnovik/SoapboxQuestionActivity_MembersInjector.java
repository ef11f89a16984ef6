/*
 * Sets SoapboxQuestionActivity's two injected fields from Dagger providers. injectMembers rejects
 * a null activity, then takes a value from each Provider at that moment and assigns
 * managersProvider and networkService. injectNetworkService sets only networkService, and create
 * is a factory for this injector.
 */
package com.elnovik;

import com.elnovik.connection.NetworkService;
import com.elnovik.di.ManagersProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SoapboxQuestionActivity_MembersInjector implements MembersInjector<SoapboxQuestionActivity> {
  private final Provider<ManagersProvider> managersProvider;

  private final Provider<NetworkService> networkServiceProvider;

  public SoapboxQuestionActivity_MembersInjector(
      Provider<ManagersProvider> managersProvider,
      Provider<NetworkService> networkServiceProvider) {
    // These checks run only when assertions are enabled; otherwise a null provider is accepted
    // here and fails later, at get().
    assert managersProvider != null;
    this.managersProvider = managersProvider;
    assert networkServiceProvider != null;
    this.networkServiceProvider = networkServiceProvider;
  }

  public static MembersInjector<SoapboxQuestionActivity> create(
      Provider<ManagersProvider> managersProvider,
      Provider<NetworkService> networkServiceProvider) {
    return new SoapboxQuestionActivity_MembersInjector(managersProvider, networkServiceProvider);
  }

  @Override
  public void injectMembers(SoapboxQuestionActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.managersProvider = managersProvider.get();
    instance.networkService = networkServiceProvider.get();
  }

  public static void injectNetworkService(
      SoapboxQuestionActivity instance, Provider<NetworkService> networkServiceProvider) {
    instance.networkService = networkServiceProvider.get();
  }
}
