package com.elnovik.utilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Constants {

    /**
     * Left-to-right mark.
     */
    public static final String LRM_STRING = "\u200E";

    /**
     * Right-to-left mark.
     */
    public static final String RLM_STRING = "\u200F";

    /**
     * Recycler view types of native ad rows (102 to 124); NativeAdCarrier builds their holders.
     */
    public static final Set<Integer> adViewTypes;

    static {
        Set<Integer> types = new HashSet<>();
        for (int type = 102; type <= 124; type++) {
            types.add(type);
        }
        adViewTypes = Collections.unmodifiableSet(types);
    }
}
