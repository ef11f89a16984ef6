package com.elnovik.nfa;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads configuration of one ad unit, as served under "units" (or "sources") of the NFA config:
 * {"capLimit": 0, "networks": [Network...]}. ConfigFetcher sorts the networks by priority and sets
 * sourceUsed.
 */
public class NFAResponse {

    /**
     * The news source whose own configuration was used, or null for the ad unit's default one.
     */
    public transient String sourceUsed;

    /**
     * Impressions per day for the whole ad unit. 0 or less means no cap.
     */
    private int capLimit;

    private List<Network> networks;

    public int getCapLimit() {
        return capLimit;
    }

    /**
     * @return the networks in ascending priority order (best first)
     */
    public List<Network> getNetworks() {
        if (networks == null) {
            networks = new ArrayList<>();
        }
        return networks;
    }
}
