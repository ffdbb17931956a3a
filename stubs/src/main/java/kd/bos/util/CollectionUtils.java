package kd.bos.util;

import java.util.Collection;

/** Stand-in of the host's collection helpers. */
public class CollectionUtils {

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
