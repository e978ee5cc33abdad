/*
 * Stand-in for com.xiaomi.mipush.sdk.MiPushMessage of the Xiaomi push SDK (not served anywhere).
 * A plain value object: one message as the push receiver gets it. The stand-in builds it from the
 * string extras of the intent that PushMessageReceiver.onReceive is handed.
 */
package com.xiaomi.mipush.sdk;

import android.content.Intent;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

    /** Intent extras read by {@link #fromIntent(Intent)}. */
    public static final String KEY_CONTENT = "content";
    public static final String KEY_TOPIC = "topic";
    public static final String KEY_ALIAS = "alias";

    private String content;
    private String topic;
    private String alias;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Builds the message from the extras "content", "topic" and "alias" (each may be missing).
     */
    public static MiPushMessage fromIntent(Intent intent) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(intent.getStringExtra(KEY_CONTENT));
        message.setTopic(intent.getStringExtra(KEY_TOPIC));
        message.setAlias(intent.getStringExtra(KEY_ALIAS));
        return message;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + ", topic=" + topic + ", alias=" + alias + "}";
    }
}
