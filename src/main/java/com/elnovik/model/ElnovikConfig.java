package com.elnovik.model;

import com.elnovik.locale.SourceLocale;

import java.util.List;

/**
 * The app's configuration, read with Gson from the asset config.json. Both hosts end with "/".
 */
public class ElnovikConfig {

    public String staticContentHost;
    public String contentHost;
    public String subsystem;
    /**
     * The editions the user can pick; the one whose hosts and subsystem equal the fields above is
     * the default.
     */
    public List<SourceLocale> locales;
    private AppConfig appConfig;

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Share texts and the image path. In the share templates "{itemTitle}" stands for the item's
     * title, "&lt;app&gt;" for the app's name and "{appURL}" for the app's landing page.
     */
    public static class AppConfig {
        private String imageBasePath;
        private String defaultShareFormat;
        private String twitterShareMessageFormat;
        private String twitterAppShareMessageFormat;
        private String emailAppShareMessageFormat;

        /**
         * Path of the images under the static content host, ending with "/".
         */
        public String getImageBasePath() {
            return imageBasePath;
        }

        public String getDefaultShareFormat() {
            return defaultShareFormat;
        }

        public String getTwitterShareMessageFormat() {
            return twitterShareMessageFormat;
        }

        public String getTwitterAppShareMessageFormat() {
            return twitterAppShareMessageFormat;
        }

        public String getEmailAppShareMessageFormat() {
            return emailAppShareMessageFormat;
        }
    }
}
