/*
 * Dagger member injector for ComposeSoapboxEntryActivity that fills two fields, managersProvider
 * and mgr, each from its own provider. injectMembers checks for a null instance and then sets both
 * fields in order. injectMgr is static, takes the instance and provider as arguments, and sets
 * only mgr.
 */
package com.elnovik;

import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ComposeSoapboxEntryActivity_MembersInjector implements MembersInjector<ComposeSoapboxEntryActivity> {
  private final Provider<ManagersProvider> managersProvider;

  private final Provider<SoapboxManager> mgrProvider;

  public ComposeSoapboxEntryActivity_MembersInjector(Provider<ManagersProvider> managersProvider, Provider<SoapboxManager> mgrProvider) {  
    assert managersProvider != null;
    this.managersProvider = managersProvider;
    // Both asserts run only with Java assertions enabled; otherwise a null provider surfaces
    // later, when get() is called during injection.
    assert mgrProvider != null;
    this.mgrProvider = mgrProvider;
  }

  public static MembersInjector<ComposeSoapboxEntryActivity> create(Provider<ManagersProvider> managersProvider, Provider<SoapboxManager> mgrProvider) {  
      return new ComposeSoapboxEntryActivity_MembersInjector(managersProvider, mgrProvider);
  }

  @Override
  public void injectMembers(ComposeSoapboxEntryActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.managersProvider = managersProvider.get();
    // mgrProvider is asked again on each injection, so whether instances share a SoapboxManager
    // depends on that provider.
    instance.mgr = mgrProvider.get();
  }

  /**
   * Unlike injectMembers, this does not check instance for null, so a null instance fails with a
   * NullPointerException when mgr is assigned.
   */
  public static void injectMgr(ComposeSoapboxEntryActivity instance, Provider<SoapboxManager> mgrProvider) {
    instance.mgr = mgrProvider.get();
  }
}
