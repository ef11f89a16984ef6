package com.elnovik.features.soapbox;

/**
 * Implemented by the screens that show soapbox rows, so their children can reach the row actions.
 */
public interface SoapboxActionListenerProvider {

    SoapboxActionListener provideSoapboxListener();
}
