package com.elnovik.utilities;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * The first view of the given type in the tree under root, root itself included, searched
     * depth first in child order; null when there is none.
     */
    public static <T> T firstChildOfType(View root, Class<T> type) {
        if (root == null) {
            return null;
        }
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = firstChildOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
