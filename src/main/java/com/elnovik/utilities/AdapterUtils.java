/*
 * Finds the list position of the n-th element of a given class in a list of recycler view models,
 * matching either each wrapper's held model or the wrapper itself. The two-argument form finds the
 * first match.
 */
package com.elnovik.utilities;

import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class AdapterUtils {

    /**
     * Only elements whose getModel() is an instance of type count as hits. For models [A, B, A]
     * with type A and targetIndex 1, it skips the first A and returns 2. It returns -1 when fewer
     * than targetIndex + 1 elements match.
     */
    public static int indexOfModelClass(List<RecyclerViewModel> modelList,
                                        Class<?> type, int targetIndex) {
        int hits = 0;
        int currentIndex = 0;
        for (RecyclerViewModel viewModel : modelList) {
            if (type.isInstance(viewModel.getModel())) {
                if (hits == targetIndex) {
                    return currentIndex;
                }
                hits++;
            }
            currentIndex++;
        }
        return -1;
    }

    public static int indexOfClass(List<RecyclerViewModel> modelList, Class<?> type, int targetIndex) {
        int hits = 0;
        int currentIndex = 0;
        for (RecyclerViewModel viewModel : modelList) {
            if (type.isInstance(viewModel)) {
                if (hits == targetIndex) {
                    return currentIndex;
                }
                hits++;
            }
            currentIndex++;
        }
        return -1;
    }

    public static int indexOfClass(List<RecyclerViewModel> modelList, Class<?> type) {
        return indexOfClass(modelList,type,0);
    }
}
