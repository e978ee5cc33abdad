package net.syvovia.medical.wz.common.util;

/**
 * 输入校验
 * <p>
 * The name the screens use for the checks written in {@link I}; all methods are inherited from
 * it, so both names give the same results.
 */
public class InputValidator extends I {
}
