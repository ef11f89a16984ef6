package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.elnovik.fullcontent.FullContentItemProvider;
import com.elnovik.fullcontent.FullContentItemProviderImpl;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ItemMetadata;

/**
 * Fetches an item's metadata JSON by item id through RetryNetworkTask.execute and trims its
 * preview text. For proprietary content it then fetches the item's HTML and turns it into
 * fullContentItems. Empty data or any exception gives null, which becomes listener.onError on the
 * UI thread.
 */
public class GetItemExtrasTask extends RetryNetworkTask<Long, Void, ItemMetadata> {
    private final TaskListener<ItemMetadata> listener;
    private final boolean isProprietaryContent;

    public GetItemExtrasTask(TaskListener<ItemMetadata> listener, Context context, boolean isProprietaryContent) {
        super(context);
        this.listener = listener;
        this.isProprietaryContent = isProprietaryContent;
    }

    @Override
    protected ItemMetadata doInBackground(Long... params) {
        try {
            // params[0] is the item id; with no params the access throws, is caught, and the task
            // reports an error.
            String apiURL = LocaleManager.getInstance().getItemUrl(params[0], isProprietaryContent);
            String data = execute(apiURL);
            if (!TextUtils.isEmpty(data)) {
                final ItemMetadata metadata = new Gson().fromJson(data, ItemMetadata.class);
                if (metadata != null) {
                    if (!TextUtils.isEmpty(metadata.previewText)) {
                        metadata.previewText = metadata.previewText.trim();
                    }

                    // if its a proprietary content
                    if (isProprietaryContent) {
                        apiURL = LocaleManager.getInstance().getItemHTMLUrl(params[0]);
                        // The HTML is fetched second, and the provider receives it even if empty.
                        data = execute(apiURL);
                        FullContentItemProvider provider = new FullContentItemProviderImpl();
                        metadata.fullContentItems = provider.provideItems(data);
                    }
                    return metadata;
                }
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        // Reached on empty data, a null parse, or any caught exception.
        return null;
    }

    @Override
    protected void onPostExecute(ItemMetadata response) {
        super.onPostExecute(response);
        if (listener != null) {
            // A null result means metadata could not be loaded.
            if (response == null) {
                listener.onError();
            } else {
                listener.onSuccess(response);
            }
        }
    }
}
