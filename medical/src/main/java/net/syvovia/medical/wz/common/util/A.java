package net.syvovia.medical.wz.common.util;

/**
 * Short name for {@link CommonUtil}: every constant and method is inherited from it, so drafts
 * and caches written under one name are read under the other with the same values.
 */
public class A extends CommonUtil {
}
