/*
 * Server response for one question, holding the question and the list of its answers.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxQuestion;

import java.util.List;

public class GetQuestionResponse extends BaseResponse {
    public SoapboxQuestion     question;
    public List<SoapboxAnswer> answers;
}
