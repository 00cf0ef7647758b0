// Stand-in for Paper's console sender: prints each message as plain text and keeps it for callers.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

public final class ConsoleCommandSender {
    private final List<String> lines = new ArrayList<>();

    public void sendMessage(Component message) {
        String line = plain(message);
        synchronized (lines) {
            lines.add(line);
        }
        System.out.println(line);
    }

    /** Stand-in surface: every line printed so far. */
    public List<String> lines() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder();
        // Non-text components such as translatables print nothing, unlike Paper's console.
        if (component instanceof TextComponent textComponent) {
            text.append(textComponent.content());
        }
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }
}
