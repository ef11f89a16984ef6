package com.elnovik.locale;

/**
 * One edition of the content: its language, the hosts serving it and the server subsystem. Both
 * hosts end with "/". Filled by Gson from the "locales" list of the app config, or built from the
 * config's own hosts.
 */
public class SourceLocale {

    private String lang;
    private String staticContentHost;
    private String contentHost;
    private String subsystem;

    public SourceLocale(String lang, String staticContentHost, String contentHost, String subsystem) {
        this.lang = lang;
        this.staticContentHost = staticContentHost;
        this.contentHost = contentHost;
        this.subsystem = subsystem;
    }

    public String getLang() {
        return lang;
    }

    public String getStaticContentHost() {
        return staticContentHost;
    }

    public String getContentHost() {
        return contentHost;
    }

    public String getSubsystem() {
        return subsystem;
    }
}
