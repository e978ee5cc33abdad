/*
 * One-method chat refresh callback taking a boolean reset flag from the caller.
 */
package net.syvovia.medical.wz.activity.service;

public interface UserChatInterface {
    void callBackRefresh(boolean resetCounter);
}
