/*
 * Response listing mailbox names together with the soapbox entries returned as the result.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;
import com.elnovik.features.soapbox.SoapboxEntry;

import java.util.List;

public class UserGeneratedContentResponse extends BaseResponse {
    public List<String>       mailboxes;
    public List<SoapboxEntry> result;
}
