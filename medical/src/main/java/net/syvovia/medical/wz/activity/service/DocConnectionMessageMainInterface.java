/*
 * Message refresh callback with one method taking a boolean reset flag.
 */
package net.syvovia.medical.wz.activity.service;

public interface DocConnectionMessageMainInterface {
    void callBackRefreshMessage(boolean resetCounter);
}
