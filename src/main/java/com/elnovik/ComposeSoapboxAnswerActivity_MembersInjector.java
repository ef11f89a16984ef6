/*
 * Dagger member injector that sets the inherited managersProvider field on a
 * ComposeSoapboxAnswerActivity. It has to run before onCreate, which reads that field to obtain
 * its SoapboxManager.
 */
package com.elnovik;

import com.elnovik.di.ManagersProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ComposeSoapboxAnswerActivity_MembersInjector implements MembersInjector<ComposeSoapboxAnswerActivity> {
  private final Provider<ManagersProvider> managersProvider;

  public ComposeSoapboxAnswerActivity_MembersInjector(Provider<ManagersProvider> managersProvider) {  
    // This check runs only when Java assertions are enabled.
    assert managersProvider != null;
    this.managersProvider = managersProvider;
  }

  public static MembersInjector<ComposeSoapboxAnswerActivity> create(Provider<ManagersProvider> managersProvider) {  
      return new ComposeSoapboxAnswerActivity_MembersInjector(managersProvider);
  }

  @Override
  public void injectMembers(ComposeSoapboxAnswerActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() is called on every injection, so the provider decides whether activities share one
    // ManagersProvider.
    instance.managersProvider = managersProvider.get();
  }
}
