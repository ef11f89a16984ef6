/*
 * Task callback tied to a compose activity and an entry: on success, unless the activity is
 * destroyed, it stores the result through DataManager and sets the body field to the given entry's
 * body, not the result's; on error it sets the body hint to the unknown-error text.
 */
package com.elnovik;

import com.elnovik.data.DataManager;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;

class EntryTaskListener implements TaskListener<SoapboxEntry> {
    final ComposeSoapboxEntryActivity activity;
    final SoapboxEntry entry;

    EntryTaskListener(ComposeSoapboxEntryActivity activity, SoapboxEntry entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public void onSuccess(SoapboxEntry result) {
        if (!CommonUtilities.isActivityDestroyed(activity)) {
            DataManager.getInstance().storeSoapboxEntry(activity.getContentResolver(), result);
            activity.editBody.setText(entry.getBody());
        }
    }

    @Override
    public void onError() {
        activity.editBody.setHint(activity.getString(R.string.unknown_error));
    }
}
