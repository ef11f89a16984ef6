/*
 * An answer to a question: a feed entry identified by answerID that carries the question id,
 * accepted and visible flags, and a body. The body is trimmed once, either lazily when first read
 * or eagerly when set. Equality and hashing use the answer id alone, which lets list lookups treat
 * copies of one answer as the same item.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.social.CommentPostData;

public class SoapboxAnswer extends SoapboxEntry {
    public long answerID;
    public long questionID;
    public boolean isAccepted;
    public boolean isVisible;
    private String body;

    /**
     * Set once the body has been trimmed, so getBody trims at most once.
     */
    private boolean trimmed;

    @Override
    public String getBody() {
        if (body == null)
            return "";
        else {
            if (!trimmed) {
                trimmed = true;
                body = body.trim();
            }
            return body;
        }
    }

    @Override
    public long getID() {
        return answerID;
    }

    @Override
    public int getCommentType() {
        return CommentPostData.ANSWER;
    }

    @Override
    public int getType() {
        return SoapboxEntry.TYPE_ANSWER;
    }

    @Override
    public String getNamedType() {
        return "Answer";
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the base fields first, then these fields in the same order the Parcel constructor
     * reads them. trimmed is not written, so an unparceled answer trims again on its first getBody
     * call.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.answerID);
        dest.writeLong(this.questionID);
        dest.writeByte(this.isAccepted ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isVisible ? (byte) 1 : (byte) 0);
        dest.writeString(this.body);
    }

    public SoapboxAnswer() {
    }

    protected SoapboxAnswer(Parcel in) {
        super(in);
        this.answerID = in.readLong();
        this.questionID = in.readLong();
        this.isAccepted = in.readByte() != 0;
        this.isVisible = in.readByte() != 0;
        this.body = in.readString();
    }

    public static final Parcelable.Creator<SoapboxAnswer> CREATOR = new Parcelable.Creator<SoapboxAnswer>() {
        @Override
        public SoapboxAnswer createFromParcel(Parcel source) {
            return new SoapboxAnswer(source);
        }

        @Override
        public SoapboxAnswer[] newArray(int size) {
            return new SoapboxAnswer[size];
        }
    };

    @Override
    public void copy(SoapboxEntry entry) {
        super.copy(entry);

        if (entry instanceof SoapboxAnswer) {
            SoapboxAnswer copied = ((SoapboxAnswer) entry);
            setBody(copied.getBody());
            this.answerID = copied.answerID;
            this.extras = copied.extras;
            this.questionID = copied.questionID;
            this.isAccepted = copied.isAccepted;
        }
    }

    /**
     * body must not be null, because trim is called on it.
     */
    public void setBody(String body) {
        this.trimmed = true;
        this.body = body.trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SoapboxAnswer that = (SoapboxAnswer) o;

        return answerID == that.answerID;

    }

    @Override
    public int hashCode() {
        return (int) (answerID ^ (answerID >>> 32));
    }
}
