/*
 * Sets the soapboxManager field of DismissAnswerComposeDialog from a Dagger Provider. Each
 * injection calls get() again, so whether the same manager comes back depends on how the provider
 * is bound.
 */
package com.elnovik.fragments;

import com.elnovik.features.soapbox.SoapboxManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DismissAnswerComposeDialog_MembersInjector
    implements MembersInjector<DismissAnswerComposeDialog> {
  private final Provider<SoapboxManager> soapboxManagerProvider;

  public DismissAnswerComposeDialog_MembersInjector(Provider<SoapboxManager> soapboxManagerProvider) {
    assert soapboxManagerProvider != null;
    this.soapboxManagerProvider = soapboxManagerProvider;
  }

  public static MembersInjector<DismissAnswerComposeDialog> create(
      Provider<SoapboxManager> soapboxManagerProvider) {
    return new DismissAnswerComposeDialog_MembersInjector(soapboxManagerProvider);
  }

  @Override
  public void injectMembers(DismissAnswerComposeDialog instance) {
    // A null instance is rejected here with a NullPointerException.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.soapboxManager = soapboxManagerProvider.get();
  }

  /**
   * Sets the field the same way but has no explicit null check.
   */
  public static void injectSoapboxManager(
      DismissAnswerComposeDialog instance, Provider<SoapboxManager> soapboxManagerProvider) {
    instance.soapboxManager = soapboxManagerProvider.get();
  }
}
