package com.elnovik.nfa;

/**
 * One ad network entry of an ad unit's configuration. A lower priority is a better network.
 */
public class Network {

    private String networkName = "";
    private int priority = Integer.MAX_VALUE;
    /**
     * Impressions per day on this network. 0 or less means no cap.
     */
    private int capLimit;
    /**
     * Whether ads of this network are also loaded when it is only the second best one.
     */
    private boolean valuable;
    private CustomFields customFields;
    /**
     * The ad unit name (ConfigFetcher.getAdUnit) this entry belongs to. Set by ConfigFetcher.
     */
    private transient String adUnit = "";

    public Network() {
    }

    public String getNetworkName() {
        return networkName;
    }

    public int getPriority() {
        return priority;
    }

    public int getCapLimit() {
        return capLimit;
    }

    public boolean isValuable() {
        return valuable;
    }

    public CustomFields getCustomFields() {
        return customFields;
    }

    public String getAdUnit() {
        return adUnit;
    }

    void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    /**
     * An entry without "customFields" gets empty ones, so loaders read a null placement (an
     * invalid request) instead of failing.
     */
    void ensureCustomFields() {
        if (customFields == null) {
            customFields = new CustomFields();
        }
    }

    @Override
    public String toString() {
        return String.format("%s(%d)", networkName, priority);
    }

    /**
     * Network specific ids: the placement (ad unit id on the network's side) and, for
     * Sharethrough, its placement key.
     */
    public static class CustomFields {
        private String placementID;
        private String placementKey;

        public String getPlacementID() {
            return placementID;
        }

        public String getPlacementKey() {
            return placementKey;
        }
    }
}
