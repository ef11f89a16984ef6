package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;
import com.elnovik.features.soapbox.SoapboxEntry;

public class GetPostResponse extends BaseResponse {
    // Typed as SoapboxEntry so that SoapboxEntryGsonAdapter makes a post titled [TIP] a SoapboxTip.
    public SoapboxEntry post;
}
