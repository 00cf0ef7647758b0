/*
 * Sends plugin log messages to the server console as Adventure components. Each message carries a
 * bold "[VoiceCraft.Java] " tag, white brackets around light-purple text, and a color chosen by
 * level: white for info, yellow for warn, red for error and blue for debug. The console sender is
 * looked up again on every call, and no state is kept between calls. language() gives the base
 * logger the plugin's configured language.
 */
package team.avion.paper.utils;

import static net.kyori.adventure.text.format.NamedTextColor.BLUE;
import static net.kyori.adventure.text.format.NamedTextColor.LIGHT_PURPLE;
import static net.kyori.adventure.text.format.NamedTextColor.RED;
import static net.kyori.adventure.text.format.NamedTextColor.WHITE;
import static net.kyori.adventure.text.format.NamedTextColor.YELLOW;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;

import team.avion.common.utils.BaseLogger;
import team.avion.paper.VoiceCraftJava;

public class PaperLogger extends BaseLogger {
    @Override
    protected String language() {
        // When no plugin instance is available, the base logger receives null instead of a
        // NullPointerException being thrown here.
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        return plugin == null ? null : plugin.getLanguage();
    }

    @Override
    public void log(Component msg){
        final ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();

        // The same tag is built in all five methods, so a change to the prefix has to be made in
        // each of them.
        Component coloredLogo = Component.text("[").color(WHITE).decorate(TextDecoration.BOLD)
                .append(Component.text("VoiceCraft.Java").color(LIGHT_PURPLE).decorate(TextDecoration.BOLD))
                .append(Component.text("] ").color(WHITE).decorate(TextDecoration.BOLD))
                .append(msg);
        console.sendMessage(coloredLogo);
    }

    @Override
    public void info(String msg){
        final ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();

        Component coloredLogo = Component.text("[").color(WHITE).decorate(TextDecoration.BOLD)
                .append(Component.text("VoiceCraft.Java").color(LIGHT_PURPLE).decorate(TextDecoration.BOLD))
                .append(Component.text("] ").color(WHITE).decorate(TextDecoration.BOLD))
                .append(Component.text(msg).color(WHITE).decorate(TextDecoration.BOLD));
        console.sendMessage(coloredLogo);
    }

    @Override
    public void warn(String msg){
        final ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();

        Component coloredLogo = Component.text("[").color(WHITE).decorate(TextDecoration.BOLD)
                .append(Component.text("VoiceCraft.Java").color(LIGHT_PURPLE).decorate(TextDecoration.BOLD))
                .append(Component.text("] ").color(WHITE).decorate(TextDecoration.BOLD))
                .append(Component.text(msg).color(YELLOW).decorate(TextDecoration.BOLD));
        console.sendMessage(coloredLogo);
    }

    @Override
    public void error(String msg){
        final ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();

        Component coloredLogo = Component.text("[").color(WHITE).decorate(TextDecoration.BOLD)
                .append(Component.text("VoiceCraft.Java").color(LIGHT_PURPLE).decorate(TextDecoration.BOLD))
                .append(Component.text("] ").color(WHITE).decorate(TextDecoration.BOLD))
                .append(Component.text(msg).color(RED).decorate(TextDecoration.BOLD));
        console.sendMessage(coloredLogo);
    }

    @Override
    public void debug(String msg){
        final ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
        // The config is read on every call, so toggling "config.debug" takes effect without a
        // restart. Unlike language(), this path also assumes the plugin instance exists.
        if (VoiceCraftJava.getInstance().getConfig().getBoolean("config.debug")){

        // The message is built and sent only when the debug flag is true, and it is printed in
        // blue.
        Component coloredLogo = Component.text("[").color(WHITE).decorate(TextDecoration.BOLD)
                .append(Component.text("VoiceCraft.Java").color(LIGHT_PURPLE).decorate(TextDecoration.BOLD))
                .append(Component.text("] ").color(WHITE).decorate(TextDecoration.BOLD))
                .append(Component.text(msg).color(BLUE).decorate(TextDecoration.BOLD));
        console.sendMessage(coloredLogo);
        }
    }
}
