package com.elnovik.features.soapbox;

/**
 * What a user can do on a soapbox row: open it, vote, answer polls and questions, open its
 * comments and use its action sheet (report, delete, edit, block).
 */
public interface SoapboxActionListener {

    void onSoapboxEntryPressed(SoapboxEntry entry);

    void onPollOptionPressed(SoapboxPoll model, String option);

    void onSoapboxEntryVotePressed(SoapboxEntry model, boolean isUpVote);

    void onSoapboxEntryActionExpand(SoapboxEntry entry);

    void onEntryBlockPressed(SoapboxEntry entry);

    void onEntryDeletePressed(SoapboxEntry entry);

    void onEntryReportPressed(SoapboxEntry entry);

    void onQuestionCustomActionPressed(SoapboxEntry entry);

    void onCommentsPressed(SoapboxEntry entry);

    void onEntryEditPressed(SoapboxEntry entry);

    void onBestAnswerPressed(SoapboxAnswer entry, long questionID);

    void onAutoAnswerStateChanged(SoapboxAnswer entry, boolean isAccepted);
}
