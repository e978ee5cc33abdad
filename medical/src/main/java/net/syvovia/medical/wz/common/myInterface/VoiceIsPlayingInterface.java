/*
 * Callback that gives a list the file name of the voice clip now playing.
 */
package net.syvovia.medical.wz.common.myInterface;

/**
 * 语音播放回调：告诉列表正在播放的语音文件名
 */
public interface VoiceIsPlayingInterface {
    void callBackRefreshPosition(String playName);
}
