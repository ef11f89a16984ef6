/*
 * Holds a question entry of the soapbox feed (title, body, answer count, accepted answer and
 * preview text) and reports itself to shared code as a question through the type, named-type and
 * comment-type overrides. copy takes these fields from another question after the base class
 * copies the common ones. The Parcelable pair writes and reads a subset of the fields, in one
 * fixed order, after the base class state.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.social.CommentPostData;

public class SoapboxQuestion extends SoapboxEntry {

    public String title;
    public String body;
    public long questionID;
    public SoapboxAnswer acceptedAnswer;
    public String previewText;
    public long answers;

    @Override
    public long getID() {
        return questionID;
    }

    @Override
    public int getCommentType() { return CommentPostData.QUESTION; }

    @Override
    public int getType() {
        return SoapboxEntry.TYPE_QUESTION;
    }

    @Override
    public String getNamedType() {
        return "Question";
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void extractImages() {
        // Images come from the full body when it has text; otherwise previewText is scanned, so an
        // entry loaded without a body still yields images from its preview.
        if(!TextUtils.isEmpty(body))
            extractImages(body);
        else
            extractImages(previewText);
    }

    @Override
    public void copy(SoapboxEntry entry) {
        super.copy(entry);
        // Question fields change only when the source is also a question; for any other entry only
        // the base fields are copied and these keep their old values.
        if (entry instanceof SoapboxQuestion) {
            SoapboxQuestion question = (SoapboxQuestion) entry;
            this.questionID = question.questionID;
            this.title = question.title;
            this.body = question.body;
            // The accepted answer object is shared by reference with the source, not cloned.
            this.acceptedAnswer = question.acceptedAnswer;
            this.previewText = question.previewText;
            this.answers = question.answers;
        }
    }

    @Override
    public String getBody() {
        return this.body;
    }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The base class writes first and the Parcel constructor calls super(in) first, which
        // keeps both sides aligned; the four fields after it must be read back in exactly this
        // order.
        dest.writeLong(this.questionID);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeLong(this.answers);
    }

    public SoapboxQuestion() {
    }

    protected SoapboxQuestion(Parcel in) {
        super(in);
        this.questionID = in.readLong();
        this.title = in.readString();
        this.body = in.readString();
        this.answers = in.readLong();
    }

    public static final Parcelable.Creator<SoapboxQuestion> CREATOR = new Parcelable.Creator<SoapboxQuestion>() {
        @Override
        public SoapboxQuestion createFromParcel(Parcel source) {return new SoapboxQuestion(source);}

        @Override
        public SoapboxQuestion[] newArray(int size) {return new SoapboxQuestion[size];}
    };
}
