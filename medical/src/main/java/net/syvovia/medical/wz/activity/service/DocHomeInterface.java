/*
 * Home screen refresh callback; its one method takes a boolean reset flag.
 */
package net.syvovia.medical.wz.activity.service;

public interface DocHomeInterface {

    void callBackRefresh(boolean resetCounter);

}
