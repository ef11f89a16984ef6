/*
 * Drives a RecyclerView from a mutable list of RecyclerViewModel wrappers. Each wrapper supplies
 * its item type, binding and attach/detach hooks, plus the identity and content checks used when a
 * new list is diffed in. setModels and addModels go through calculateDiff, which swaps the backing
 * list and dispatches the matching change notifications. An optional empty-view model, created by
 * initEmptyModel, is appended when the list becomes empty and removed once real entries arrive.
 * The remaining methods search the list by wrapper class, payload class, predicate, id or item
 * type, and send targeted change notifications.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.utilities.Action;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.recyclermodels.EmptyViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.UnknownModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BaseRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    protected LayoutInflater inflater;
    /**
     * The backing list. After setModels or addModels it is the very list the caller passed in, so
     * later changes made here are visible through that reference.
     */
    protected List<RecyclerViewModel> models;

    private final ViewHolderFactory viewHolderFactory;
    @Nullable
    private RecyclerViewModel emptyViewModel; //used with showEmptyView
    /**
     * Set when the empty model is appended; removeEmptyModel only runs its removal while this is
     * true.
     */
    private boolean isEmptyModelVisible;

    public BaseRecyclerViewAdapter(Context context) {
        this.context = context;

        inflater = LayoutInflater.from(context);
        models = new ArrayList<>();
        viewHolderFactory = new ViewHolderFactory();

        // Catches removals from removeModel, removeEntries and diffs, so emptying the list shows
        // the empty view.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                if (getItemCount() == 0) {
                    //we are empty
                    showEmptyView();
                }
            }
        });
    }

    /**
     * Does nothing until initEmptyModel has run. The row is appended at the end, which is position
     * 0 when the list is empty, and the isShowingEmptyView check prevents a second copy.
     */
    public void showEmptyView() {
        if (emptyViewModel != null && !isShowingEmptyView()) {
            isEmptyModelVisible = true;
            models.add(emptyViewModel);
            notifyItemInserted(models.size() - 1);
        }
    }

    public void setModels(List<RecyclerViewModel> models) {

        // A null list keeps the current contents but still runs the empty-view check below.
        if (models != null) {
            calculateDiff(models);
        }

        // If the list is empty after the diff, the empty view is shown; otherwise any empty row
        // left over from before is dropped.
        if (getItemCount() == 0) {
            showEmptyView();
        } else {
            removeEmptyModel();
        }
    }

    public void addModels(List<RecyclerViewModel> models) {

        if (models != null && !models.isEmpty()) {
            // Prepends the current entries into the caller's list, so the diff sees the old
            // entries followed by the new ones: current [A, B] plus [C] becomes [A, B, C]. The
            // caller's list is modified and becomes the backing list.
            models.addAll(0, this.models);
            calculateDiff(models);
        }

        if (getItemCount() == 0) {
            showEmptyView();
        } else {
            removeEmptyModel();
        }
    }

    /**
     * Removes every entry whose item type is 9115 through removeEntries, which a subclass may
     * override.
     */
    private void removeEmptyModel() {
        if (isEmptyModelVisible) {
            removeEntries(new Predicate<RecyclerViewModel>() {
                @Override
                public boolean apply(RecyclerViewModel recyclerViewModel) {
                    return recyclerViewModel.getItemType() == 9115;
                }
            });
        }
    }

    public void addModel(RecyclerViewModel model, int position) {
        models.add(position, model);
        notifyItemInserted(position);
        removeEmptyModel();
    }

    /**
     * Counts matches on the wrapped payload from getModel, not on the wrapper, and number is
     * zero-based. Payloads [String, Integer, String] searched for String with number 1 give 2; too
     * few matches give -1.
     */
    public int indexOfModelClass(Class<?> clazz, int number) {
        int roamingIndex = 0;
        int index = 0;
        for (RecyclerViewModel model : models) {
            if (clazz.isInstance(model.getModel())) {
                if (roamingIndex == number)
                    return index;
                roamingIndex++;
            }
            index++;
        }

        return -1;
    }

    public List<RecyclerViewModel> findAllWithClass(Class<?> clazz) {
        ArrayList<RecyclerViewModel> ans = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if (clazz.isInstance(model))
                ans.add(model);
        }

        return ans;
    }

    public <T> List<T> findAllWithModelClass(Class<T> clazz) {
        ArrayList<T> ans = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if (clazz.isInstance(model.getModel()))
                ans.add((T) model.getModel());
        }

        return ans;
    }

    public <T> void doForEach(Class<T> clazz, Action<T> action) {
        for (RecyclerViewModel m : models) {
            if (clazz.isInstance(m.getModel())) {
                action.act((T) m.getModel());
            }
        }
    }

    public List<RecyclerViewModel> findAll(Predicate<RecyclerViewModel> predicate) {
        ArrayList<RecyclerViewModel> ans = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if (predicate.apply(model))
                ans.add(model);
        }

        return ans;
    }

    @Nullable
    public RecyclerViewModel find(Predicate<RecyclerViewModel> predicate) {
        for (RecyclerViewModel model : models) {
            if (predicate.apply(model))
                return model;
        }

        return null;
    }

    /**
     * The reported position comes from indexOf, which returns the first element equal to the
     * match.
     */
    public int indexOfID(long ID) {
        for (RecyclerViewModel model : models) {
            if (model.getItemId() == ID)
                return models.indexOf(model);
        }
        return -1;
    }

    public int indexOfModel(Predicate<RecyclerViewModel> predicate) {
        for (RecyclerViewModel model : models) {
            if (predicate.apply(model))
                return models.indexOf(model);
        }
        return -1;
    }

    public <T> int indexOfModel(Class<T> clazz, Predicate<T> predicate) {
        for (RecyclerViewModel model : models) {
            if (clazz.isInstance(model.getModel()) && predicate.apply((T) model.getModel()))
                return models.indexOf(model);
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder vh = viewHolderFactory.createViewHolder(viewGroup, type, inflater);
        if (vh == null) { //no view holder known for this type, fall back to an empty view
            vh = new UnknownModel.ViewHolder(new View(viewGroup.getContext()));
        }
        return vh;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Type -1 comes from a null entry in getItemViewType; such rows are collapsed instead of
        // bound.
        if (getItemViewType(position) == -1) {
            bindUnknown(viewHolder, position);
        } else {
            models.get(position).onBindViewHolder(viewHolder, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // With no payloads the row gets a full bind; otherwise the model applies the partial
        // update itself.
        if (payloads == null || payloads.isEmpty())
            onBindViewHolder(holder, position);
        else
            models.get(position).onBindViewHolder(holder, position, payloads);
    }

    /**
     * Forces the item view's height to 0 so the row takes no space, creating zero-size layout
     * params first when the view has none.
     */
    private void bindUnknown(RecyclerView.ViewHolder viewHolder, int position) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
        if (lp == null) {
            lp = new RecyclerView.LayoutParams(0, 0);
            viewHolder.itemView.setLayoutParams(lp);
        }
        lp.height = 0;
    }

    @Override
    public int getItemCount() {
        return models == null ? 0 : models.size();
    }

    @Override
    public int getItemViewType(int position) {

        RecyclerViewModel m = models.get(position);
        return m != null ? m.getItemType() : -1;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports -1 as its id.
        return -1;
    }


    /**
     * DiffUtil.calculateDiff runs on the calling thread and reads the old list, so the swap must
     * come after it. The swap must also come before dispatchUpdatesTo, so observers triggered by
     * the notifications, such as the empty check using getItemCount, already see the new list.
     */
    public void calculateDiff(final List<RecyclerViewModel> newModels) {
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return models.size();
            }

            @Override
            public int getNewListSize() {
                return newModels.size();
            }

            @Override
            public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
                final RecyclerViewModel oldModel = models.get(oldItemPosition);
                final RecyclerViewModel newModel = newModels.get(newItemPosition);
                return oldModel.isSameItem(newModel);
            }

            @Override
            public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
                final RecyclerViewModel oldModel = models.get(oldItemPosition);
                final RecyclerViewModel newModel = newModels.get(newItemPosition);
                return oldModel.isSameContent(newModel);
            }
        });

        models = newModels;
        result.dispatchUpdatesTo(this);
    }


    /**
     * Removes by equality: the first element equal to model is taken out, and its index is
     * notified.
     */
    public void removeModel(RecyclerViewModel model) {
        int index = models.indexOf(model);
        if (index > -1) {
            models.remove(model);
            notifyItemRemoved(index);
        }
    }

    public int indexOfClass(Class<?> clazz, int number) {
        return indexOfClass(models, clazz, number);
    }

    public int indexOfClass(Class<?> clazz) {
        return indexOfClass(clazz, 0);
    }

    /**
     * Counts the same way as indexOfModelClass, but matches the wrapper itself and works on any
     * list passed in.
     */
    public int indexOfClass(List<RecyclerViewModel> models, Class<?> clazz, int number) {
        int roamingIndex = 0;
        int index = 0;
        for (RecyclerViewModel model : models) {
            if (clazz.isInstance(model)) {
                if (roamingIndex == number)
                    return index;
                roamingIndex++;
            }
            index++;
        }

        return -1;
    }

    public int indexOf(RecyclerViewModel model) {
        return models.indexOf(model);
    }

    public boolean removeEntries(Predicate<RecyclerViewModel> predicate) {
        Iterator<RecyclerViewModel> iterator = models.iterator();
        List<Integer> indices = new ArrayList<>();
        while (iterator.hasNext()) {
            RecyclerViewModel m = iterator.next();
            if (predicate.apply(m)) {
                int index = models.indexOf(m);
                indices.add(index);
            }

        }
        //remove from the highest index down so earlier removals don't shift the later ones
        Collections.sort(indices, Collections.reverseOrder());
        // Example: matches at 1 and 4 are removed as 4, then 1.
        for (int index : indices) {
            models.remove(index);
            notifyItemRemoved(index);
        }
        // True when at least one entry was removed.
        return !indices.isEmpty();
    }

    /**
     * notifyDataSetChanged reaches observers as onChanged, not onItemRangeRemoved, so the
     * constructor's observer does not add the empty view here.
     */
    public void clear() {
        models.clear();
        notifyDataSetChanged();
    }

    public RecyclerViewModel getModelAt(int position) {
        return models.get(position);
    }

    public void initEmptyModel(EmptyViewData data) {
        emptyViewModel = new EmptyViewModel(context, data);
    }

    public boolean isShowingEmptyView() {
        // Only position 0 is checked, which is where the empty row sits when it was appended to an
        // empty list.
        return getItemCount() != 0 && (getItemViewType(0) == 9115);
    }

    /**
     * Matches on the wrapper class together with getItemId, and the unchecked cast follows that
     * isInstance check. Returns null when nothing matches.
     */
    public <T> T findWithID(final Class<T> clz, final long id) {
        return (T) find(new Predicate<RecyclerViewModel>() {
            @Override
            public boolean apply(RecyclerViewModel recyclerViewModel) {
                return clz.isInstance(recyclerViewModel) && recyclerViewModel.getItemId() == id;
            }
        });
    }

    public boolean notifyChanged(Class<?> clz) {
        // Only the first wrapper of that class is refreshed.
        int idx = indexOfClass(clz);
        if (idx != -1) {
            notifyItemChanged(idx);
            return true;
        } else
            return false;
    }

    public void notifyChanged(int type) {
        // Refreshes every position whose item type equals type.
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i).getItemType() == type)
                notifyItemChanged(i);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The adapter position can be NO_POSITION while a change is pending, so the model lookup
        // is skipped then.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            RecyclerViewModel model = models.get(position);
            model.onViewAttachedToWindow(holder);
        }

    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            RecyclerViewModel model = models.get(position);
            model.onViewDetachedFromWindow(holder);
        }
    }

    @Nullable
    public RecyclerViewModel findWithItemType(int itemType) {
        for (RecyclerViewModel model : models) {
            if (model.getItemType() == itemType)
                return model;
        }

        return null;
    }

    public void replaceAll(List<RecyclerViewModel> models, int viewType){
        // Works on a copy so the current list stays intact for the diff inside setModels, which a
        // subclass override may also handle. Example: types [1, 2, 2] replaced with [x] of type 2
        // become [1, x], since replacements are appended at the end.
        final List<RecyclerViewModel> local = new ArrayList<>(this.models);
        Iterator<RecyclerViewModel> iterator = local.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getItemType() == viewType)
                iterator.remove();
        }
        local.addAll(models);
        setModels(local);
    }

}
