package team.avion.proxy;

import team.avion.common.utils.BaseLogger;

/**
 * The proxy's part, and no more: one relay for an adapter on a loopback port and one route to a
 * backend, running until stopped.
 * Arguments: adapter (simple-voice-chat or plasmo), relay port, route key (the SVC player UUID or
 * the Plasmo secret), backend host, backend port.
 */
public final class VoiceProxyUdpRelayExample {
    private VoiceProxyUdpRelayExample() {
    }

    public static void main(String[] args) throws InterruptedException {
        // Any count other than five prints the usage line and returns without starting a relay.
        if (args.length != 5) {
            System.out.println("Arguments: <simple-voice-chat|plasmo> <relay port> <route key> <backend host> <backend port>");
            return;
        }
        VoiceProxyUdpRelayManager relays = new VoiceProxyUdpRelayManager(new ConsoleLogger());
        relays.configure(args[0], true, "127.0.0.1", Integer.parseInt(args[1]));
        // The route uses the same adapter name as the relay, so packets carrying this key are
        // forwarded to the given backend.
        relays.registerRoute(args[0], args[2], args[3], Integer.parseInt(args[4]));
        // The relay threads are daemons, so the main thread waits until the program is stopped.
        Thread.currentThread().join();
    }

    private static final class ConsoleLogger extends BaseLogger {
        @Override
        public void info(String msg) {
            System.out.println("[INFO] " + msg);
        }

        @Override
        public void warn(String msg) {
            System.out.println("[WARN] " + msg);
        }

        @Override
        public void error(String msg) {
            System.out.println("[ERROR] " + msg);
        }

        @Override
        public void debug(String msg) {
            System.out.println("[DEBUG] " + msg);
        }
    }
}
