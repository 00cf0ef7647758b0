// Stand-in for Paper's org.bukkit.plugin.ServicesManager: one provider per service type.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServicesManager {
    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        // Ignores plugin and replaces any earlier provider, unlike Bukkit, which keeps every
        // provider and ranks them by priority.
        providers.put(service, provider);
    }

    public void unregister(Class<?> service) {
        providers.remove(service);
    }

    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
