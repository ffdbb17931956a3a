/*
 * Creates and caches service singletons by their simple class name. On the first request it tries
 * each listed package under kd.ai.chatbi in order and instantiates the first class it finds with
 * its no-argument constructor. Later calls return the cached instance, and an unknown name throws
 * without being cached.
 */
package kd.ai.chatbi.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

    private static final String[] PACKAGES = {"service", "service.agent", "service.chat", "service.dslengine", "message.impl",
            "service.datanalysis.impl.agent", "service.datanalysis.impl.topic"};

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>(16);

    public static Object getService(String name) {
        // computeIfAbsent ensures that concurrent first calls for a name create at most one
        // instance; a thrown exception leaves no entry, so the next call searches again.
        return SERVICES.computeIfAbsent(name, key -> {
            // The package order decides which class wins when the same simple name exists in two
            // packages.
            for (String pkg : PACKAGES) {
                try {
                    return Class.forName("kd.ai.chatbi." + pkg + "." + key).newInstance();
                } catch (ReflectiveOperationException ignored) {
                    // 不在此包
                }
            }
            throw new IllegalArgumentException("未知的服务：" + key);
        });
    }
}
