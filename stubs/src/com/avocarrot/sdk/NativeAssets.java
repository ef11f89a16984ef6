/*
 * Stand-in for the Avocarrot SDK: the text assets of one native ad.
 */
package com.avocarrot.sdk;

public class NativeAssets {

    private final String title;
    private final String text;
    private final String callToAction;

    NativeAssets(String title, String text, String callToAction) {
        this.title = title;
        this.text = text;
        this.callToAction = callToAction;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getCallToAction() {
        return callToAction;
    }
}
