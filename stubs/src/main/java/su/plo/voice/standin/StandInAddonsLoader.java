// Stand-in for Plasmo Voice's add-on loader: injects the running server into @Addon objects and initializes them.
package su.plo.voice.standin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.server.PlasmoVoiceServer;

public final class StandInAddonsLoader implements AddonsLoader {
    public static final StandInAddonsLoader INSTANCE = new StandInAddonsLoader();

    private final List<Object> addons = new ArrayList<>();
    private final Set<Object> initialized = Collections.newSetFromMap(new IdentityHashMap<>());
    private StandInVoiceServer running;

    private StandInAddonsLoader() {
    }

    @Override
    public synchronized void load(Object addon) {
        Objects.requireNonNull(addon, "addon");
        // Only whether @Addon is present is checked; this stub reads none of the annotation's
        // values.
        if (!addon.getClass().isAnnotationPresent(Addon.class)) {
            throw new IllegalArgumentException(addon.getClass().getName() + " is not annotated with @Addon");
        }
        if (addons.stream().anyMatch(loaded -> loaded == addon)) {
            throw new IllegalStateException("Add-on " + addon.getClass().getName() + " is already loaded");
        }
        addons.add(addon);
        if (running != null) {
            try {
                initialize(addon, running);
            } catch (RuntimeException exception) {
                addons.removeIf(loaded -> loaded == addon);
                throw exception;
            }
        }
    }

    @Override
    public synchronized void unload(Object addon) {
        if (addons.removeIf(loaded -> loaded == addon)) {
            shutdown(addon);
        }
    }

    /** The stand-in plugin enabled: add-ons loaded so far are initialized with that server. */
    synchronized void start(StandInVoiceServer server) {
        running = server;
        for (Object addon : List.copyOf(addons)) {
            if (!initialized.contains(addon)) {
                try {
                    initialize(addon, server);
                } catch (RuntimeException exception) {
                    addons.removeIf(loaded -> loaded == addon);
                    System.err.println("[PlasmoVoice] Failed to initialize add-on " + addon.getClass().getName());
                    exception.printStackTrace();
                }
            }
        }
    }

    /** The stand-in plugin disabled: every add-on is unloaded, the last loaded first. */
    synchronized void stop(StandInVoiceServer server) {
        if (running != server) {
            return;
        }
        List<Object> all = new ArrayList<>(addons);
        Collections.reverse(all);
        all.forEach(this::unload);
        running = null;
    }

    private void initialize(Object addon, StandInVoiceServer server) {
        for (Class<?> type = addon.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!field.isAnnotationPresent(InjectPlasmoVoice.class)) {
                    continue;
                }
                if (!field.getType().isAssignableFrom(PlasmoVoiceServer.class)) {
                    throw new IllegalArgumentException("@InjectPlasmoVoice field " + field + " cannot hold a PlasmoVoiceServer");
                }
                try {
                    field.setAccessible(true);
                    field.set(addon, server);
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    throw new IllegalStateException("Cannot inject PlasmoVoiceServer into " + field, exception);
                }
            }
        }
        initialized.add(addon);
        if (addon instanceof AddonInitializer initializer) {
            try {
                initializer.onAddonInitialize();
            } catch (RuntimeException exception) {
                initialized.remove(addon);
                server.events().unregister(addon);
                throw exception;
            }
        }
    }

    private void shutdown(Object addon) {
        if (!initialized.remove(addon)) {
            return;
        }
        try {
            if (addon instanceof AddonInitializer initializer) {
                initializer.onAddonShutdown();
            }
        } finally {
            running.events().unregister(addon);
        }
    }
}
