/*
 * Wraps a question entry and keeps a lazily created list of its answers. As answers are added or
 * one is accepted, it keeps the question's answer counter and accepted answer in step. Answers are
 * matched by id throughout.
 */
package com.elnovik.features.soapbox;

import android.support.annotation.Nullable;

import io.reactivex.annotations.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuestionViewModel extends SoapboxViewModel<SoapboxQuestion> {
    public List<SoapboxAnswer> answers;

    public QuestionViewModel(@NonNull SoapboxQuestion entry) {
        super(entry);
    }

    /**
     * Removes only the first answer with a matching id, and returns false for a null or empty
     * list. Only the list changes; entry.answers is left as it is.
     */
    public boolean removeAnswer(long answerID) {
        if (answers == null || answers.isEmpty())
            return false;

        Iterator<SoapboxAnswer> iterator = answers.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().answerID == answerID) {
                iterator.remove();
                return true;
            }
        }

        return false;
    }

    public void addAnswer(SoapboxAnswer answer) {
        if (answers == null) {
            answers = new ArrayList<>();
        }

        // contains uses SoapboxAnswer.equals, which compares answerID only. A second object with
        // an existing id is ignored and does not raise the counter.
        if (!answers.contains(answer)) {
            entry.answers++;
            answers.add(answer);
        }
    }

    /**
     * answer must not be null, since its fields are dereferenced. Only the list entry with the
     * same id is marked accepted. The counter is reset to the list size, and the given object
     * becomes the accepted answer even if it is not in the list.
     */
    public void setAcceptedAnswer(SoapboxAnswer answer) {
        if (answers != null) {
            for (SoapboxAnswer soapboxAnswer : answers) {
                if (soapboxAnswer.answerID != answer.answerID) {
                    soapboxAnswer.isAccepted = false;
                } else {
                    soapboxAnswer.isAccepted = true;
                }
            }

            entry.answers = answers.size();
        }

        entry.acceptedAnswer = answer;
        entry.acceptedAnswer.isAccepted = true;
        entry.acceptedAnswer.isVisible = true;
    }

    @Nullable
    public SoapboxAnswer getAnswer(long id) {
        if (answers != null) {
            for (SoapboxAnswer answer: answers){
                if(answer.getID() == id){
                    return answer;
                }
            }
        }

        return null;
    }
}
