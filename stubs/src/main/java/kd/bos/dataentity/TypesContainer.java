/*
 * Stand-in for the platform's TypesContainer: one shared instance per class.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<Class<?>, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static Object getOrRegisterSingletonInstance(Class<?> type) {
        return SINGLETONS.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
