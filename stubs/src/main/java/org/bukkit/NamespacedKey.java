// Stand-in for Paper's org.bukkit.NamespacedKey: a namespace:key pair.
package org.bukkit;

/**
 * No character check, unlike Bukkit, which rejects invalid namespaces and keys.
 */
public record NamespacedKey(String namespace, String key) {
    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
