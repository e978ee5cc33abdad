/*
 * Checks user input. Each lengthLessVar method accepts null and any string shorter than its limit.
 * The format checks reject null, empty or over-40-character input before matching a pattern. Those
 * length limits are strict, so a string exactly as long as the limit fails.
 */
package net.syvovia.medical.wz.common.util;

/**
 * 输入校验
 */
public class InputValidator {

    private static final int LENGTH_8 = 8;
    private static final int LENGTH_20 = 20;
    private static final int LENGTH_40 = 40;
    private static final int LENGTH_290 = 290;
    private static final int LENGTH_990 = 990;

    /**
     * 长度小于 8
     */
    public static boolean lengthLessVar8(String password) {
        // Null counts as short enough, so an absent value passes every length check.
        if (password == null)
            return true;

        // Example: a 7-character password returns true and an 8-character one returns false.
        if (!(password.length() < LENGTH_8)) {
            return false;
        }

        return true;
    }

    /**
     * 长度小于 40
     */
    public static boolean lengthLessVar40(String param) {
        // A 39-char string passes and a 40-char string fails.
        if (param == null)
            return true;

        if (!(param.length() < LENGTH_40)) {
            return false;
        }

        return true;
    }

    /**
     * 长度小于 20
     */
    public static boolean lengthLessVar20(String param) {
        if (param == null)
            return true;

        if (!(param.length() < LENGTH_20)) {
            return false;
        }

        return true;
    }

    /**
     * 长度小于 290
     */
    public static boolean lengthLessVar290(String param) {
        if (param == null)
            return true;

        if (!(param.length() < LENGTH_290)) {
            return false;
        }

        return true;
    }

    /**
     * 长度小于 990
     */
    public static boolean lengthLessVar990(String param) {
        if (param == null)
            return true;

        if (!(param.length() < LENGTH_990)) {
            return false;
        }

        return true;
    }

    /**
     * 长度在1-40之间
     */
    private static boolean isNonEmptyWithinLength40(String param) {
        if (param == null)
            return false;

        // This bound is inclusive: 40 characters pass and 41 fail.
        if (!param.isEmpty() && param.length() <= LENGTH_40)
            return true;

        return false;
    }

    /**
     * 验证身份证
     */
    public static boolean isIdCard(String param) {
        if (param == null)
            return false;

        if (!isNonEmptyWithinLength40(param))
            return false;

        // The first character must be a digit from 1 to 9, and the pattern needs 18 characters in
        // all, the last a digit or an X in either case.
        return param.matches("^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$");
    }

    /**
     * 验证email
     */
    public static boolean isEmail(String param) {
        if (param == null)
            return false;

        if (!isNonEmptyWithinLength40(param))
            return false;

        // Before the @ the pattern allows only letters, digits and Chinese characters, so dots,
        // underscores or plus signs there fail.
        return param.matches("^[A-Za-z0-9\\u4e00-\\u9fa5]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$");
    }

    /**
     * 验证手机号码
     */
    public static boolean isPhone(String param) {
        if (param == null)
            return false;

        if (!isNonEmptyWithinLength40(param))
            return false;

        // Exactly 11 digits: a leading 1, then 3, 4, 5, 7, 8 or 9, then nine more digits.
        return param.matches("^[1][345789][0-9]{9}$");
    }


}
