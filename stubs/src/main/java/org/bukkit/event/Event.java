// Stand-in for Paper's org.bukkit.event.Event: the base of everything the plugin manager calls.
package org.bukkit.event;

/**
 * No getHandlers here, unlike Bukkit, where every event supplies a HandlerList.
 */
public abstract class Event {
}
