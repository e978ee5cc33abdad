package net.syvovia.medical.wz.common.util;

/**
 * 聊天输入校验
 */
public class InputVerifyUtil {

    /**
     * 文字消息长度是否允许发送：少于 990 个字符（与 {@link InputValidator#lengthLessVar990(String)} 相同）
     */
    public static boolean isMessageLength(String content) {
        return InputValidator.lengthLessVar990(content);
    }
}
