package com.elnovik.di;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxManager;

/**
 * Hands the app's managers to screens, fragments and list models.
 */
public class ManagersProvider {
    private final ElnoVikApplication app;

    public ManagersProvider(ElnoVikApplication app) {
        this.app = app;
    }

    public SoapboxManager getSoapboxManager() {
        return app.getAppComponent().provideSoapboxManager();
    }
}
