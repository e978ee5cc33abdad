/*
 * Stand-in for com.xiaomi.mipush.sdk.MiPushCommandMessage of the Xiaomi push SDK (not served
 * anywhere). A plain value object: the result of one command ("register", "set-alias", ...). The
 * stand-in builds it from the extras of the intent that PushMessageReceiver.onReceive is handed.
 */
package com.xiaomi.mipush.sdk;

import android.content.Intent;

import java.io.Serializable;
import java.util.List;

public class MiPushCommandMessage implements Serializable {

    /** Intent extras read by {@link #fromIntent(Intent)}. */
    public static final String KEY_COMMAND = "command";
    public static final String KEY_COMMAND_ARGUMENTS = "command_arguments";
    public static final String KEY_RESULT_CODE = "result_code";
    public static final String KEY_REASON = "reason";

    private String command;
    private List<String> commandArguments;
    /** 0 means success, as in the SDK. */
    private long resultCode;
    private String reason;

    public MiPushCommandMessage(String command, List<String> commandArguments, long resultCode, String reason) {
        this.command = command;
        this.commandArguments = commandArguments;
        this.resultCode = resultCode;
        this.reason = reason;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public long getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Builds the result from the extras "command", "command_arguments" (string array list),
     * "result_code" (long, 0 when missing) and "reason".
     */
    public static MiPushCommandMessage fromIntent(Intent intent) {
        return new MiPushCommandMessage(intent.getStringExtra(KEY_COMMAND),
                intent.getStringArrayListExtra(KEY_COMMAND_ARGUMENTS),
                intent.getLongExtra(KEY_RESULT_CODE, 0L),
                intent.getStringExtra(KEY_REASON));
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ", arguments=" + commandArguments
                + ", resultCode=" + resultCode + ", reason=" + reason + "}";
    }
}
