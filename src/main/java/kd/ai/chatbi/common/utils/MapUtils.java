/*
 * Builds a mutable two-entry HashMap, so callers can add more keys, such as the score in recall
 * hits. If both keys are equal, the second value wins.
 */
package kd.ai.chatbi.common.utils;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        Map<K, V> map = new HashMap<>(4);
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
