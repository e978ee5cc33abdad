/*
 * Stand-in for com.meizu.cloud.pushsdk.handler.MzPushMessage of the Meizu push SDK (not served
 * anywhere). A plain value object: one notification message; the stand-in builds it from the
 * extras "title", "content" and "selfDefineContentString" of the intent MzPushMessageReceiver gets.
 */
package com.meizu.cloud.pushsdk.handler;

import android.content.Intent;

public class MzPushMessage {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_SELF_DEFINE_CONTENT = "selfDefineContentString";

    private String title;
    private String content;
    /** The app's own payload (here an XmppMsg JSON body). */
    private String selfDefineContentString;

    public MzPushMessage(String title, String content, String selfDefineContentString) {
        this.title = title;
        this.content = content;
        this.selfDefineContentString = selfDefineContentString;
    }

    public String getSelfDefineContentString() {
        return selfDefineContentString;
    }

    public static MzPushMessage fromIntent(Intent intent) {
        return new MzPushMessage(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT),
                intent.getStringExtra(EXTRA_SELF_DEFINE_CONTENT));
    }

    @Override
    public String toString() {
        return "MzPushMessage{title=" + title + ", content=" + content
                + ", selfDefineContentString=" + selfDefineContentString + "}";
    }
}
