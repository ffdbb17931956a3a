/*
 * Treats null, empty text and text made only of whitespace as blank.
 */
package kd.ai.chatbi.common.utils;

public class StringUtils {

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
