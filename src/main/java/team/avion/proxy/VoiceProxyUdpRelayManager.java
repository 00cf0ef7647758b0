/*
 * Relays UDP voice traffic between players and backend servers, with one public listening socket
 * per adapter. Each Relay's thread reads client datagrams, pulls a route key (a UUID) from the
 * packet header, looks up the backend registered for that key, and forwards through a
 * RelayConnection, which owns its own socket and thread and sends backend replies back to the
 * client through the public socket. configure must run for an adapter before registerRoute, which
 * ignores adapters with no running relay. Every loop receives with a one-second timeout so it
 * notices its stop flags.
 */
package team.avion.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import team.avion.common.utils.BaseLogger;

public final class VoiceProxyUdpRelayManager implements Closeable {
    /**
     * Adapter ids accepted by configure; each selects how route keys are read from packets.
     */
    public static final String ADAPTER_PLASMO = "plasmo";
    public static final String ADAPTER_SIMPLE_VOICE_CHAT = "simple-voice-chat";

    private static final byte SVC_MAGIC = (byte) 0xff;
    private static final int PLASMO_UDP_MAGIC = 1318061289;
    /**
     * Receive buffer size; per the DatagramSocket contract, bytes of a longer datagram beyond this
     * are discarded.
     */
    private static final int DEFAULT_PACKET_SIZE = 4096;

    private final BaseLogger logger;
    private final Map<String, Relay> relaysByAdapter = new ConcurrentHashMap<>();
    private final Map<RouteKey, BackendRoute> routes = new ConcurrentHashMap<>();

    public VoiceProxyUdpRelayManager(BaseLogger logger) {
        this.logger = logger;
    }

    public void configure(String adapterId, boolean enabled, String bindHost, int bindPort) {
        // Reconfiguring closes the old relay first, so its port is released before the new socket
        // binds, and a disabled adapter ends with no relay.
        Relay existing = this.relaysByAdapter.remove(adapterId);
        if (existing != null) {
            existing.close();
        }

        if (!enabled) {
            return;
        }
        // Port 0 and negatives are rejected rather than letting the socket pick a port.
        if (bindPort <= 0) {
            this.logger.warnLocalized("proxy.invalid-bind-port", "$adapter", adapterId, "$port", Integer.toString(bindPort));
            return;
        }

        KeyExtractor extractor = switch (adapterId) {
            case ADAPTER_PLASMO -> VoiceProxyUdpRelayManager::extractPlasmoSecret;
            case ADAPTER_SIMPLE_VOICE_CHAT -> VoiceProxyUdpRelayManager::extractSimpleVoiceChatPlayerId;
            // Reached after any existing relay was already closed, so an unknown id leaves that
            // adapter with no relay.
            default -> throw new IllegalArgumentException("Unknown UDP relay adapter " + adapterId);
        };

        // A null or blank host binds on all interfaces.
        Relay relay = new Relay(adapterId, blankToDefault(bindHost, "0.0.0.0"), bindPort, extractor);
        try {
            relay.start();
            this.relaysByAdapter.put(adapterId, relay);
            this.logger.infoLocalized("proxy.relay-started", "$adapter", adapterId, "$host", relay.bindHost, "$port", Integer.toString(relay.bindPort));
        } catch (IOException exception) {
            // Closing tidies up whatever start managed to create before it failed.
            relay.close();
            this.logger.warnLocalized("proxy.relay-start-failed", "$adapter", adapterId, "$error", exception.getMessage());
        }
    }

    public void registerRoute(String adapterId, String routeKey, String backendHost, int backendPort) {
        // Routes for adapters without a running relay are dropped without a log line.
        if (!this.relaysByAdapter.containsKey(adapterId)) {
            return;
        }
        if (routeKey == null || routeKey.isBlank() || backendHost == null || backendHost.isBlank() || backendPort <= 0) {
            this.logger.warnLocalized("proxy.invalid-route", "$adapter", adapterId);
            return;
        }

        // Replaces any earlier backend for the same key; an open connection to the old backend is
        // swapped out on the key's next datagram, because it no longer matches.
        this.routes.put(new RouteKey(adapterId, routeKey), new BackendRoute(backendHost, backendPort));
        this.logger.debugLocalized(
            "proxy.route-registered",
            "$adapter", adapterId,
            "$route", routeKey,
            "$host", backendHost,
            "$port", Integer.toString(backendPort)
        );
    }

    public void unregisterRoute(String adapterId, String routeKey) {
        // Closing the connection as well as removing the route stops backend replies for the key
        // at once, not just new client datagrams.
        this.routes.remove(new RouteKey(adapterId, routeKey));
        Relay relay = this.relaysByAdapter.get(adapterId);
        if (relay != null) {
            relay.closeConnection(routeKey);
        }
    }

    @Override
    public void close() {
        this.relaysByAdapter.values().forEach(Relay::close);
        this.relaysByAdapter.clear();
        this.routes.clear();
    }

    private BackendRoute resolveRoute(String adapterId, String routeKey) {
        return this.routes.get(new RouteKey(adapterId, routeKey));
    }

    private static Optional<String> extractSimpleVoiceChatPlayerId(byte[] data, int length) {
        // SVC needs 17 bytes: the 0xff magic byte followed by the player UUID as two 8-byte longs.
        if (length < 17 || data[0] != SVC_MAGIC) {
            return Optional.empty();
        }

        // ByteBuffer reads big-endian, most significant long first, matching the UUID's two-long
        // layout.
        ByteBuffer input = ByteBuffer.wrap(data, 1, 16);
        return Optional.of(new UUID(input.getLong(), input.getLong()).toString());
    }

    private static Optional<String> extractPlasmoSecret(byte[] data, int length) {
        // 21 bytes = 4-byte magic int + 1 byte skipped + 16-byte UUID.
        if (length < 21) {
            return Optional.empty();
        }

        ByteBuffer input = ByteBuffer.wrap(data, 0, length);
        if (input.getInt() != PLASMO_UDP_MAGIC) {
            return Optional.empty();
        }

        // Skips the single byte between the magic and the UUID.
        input.get();
        return Optional.of(new UUID(input.getLong(), input.getLong()).toString());
    }

    private static String blankToDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private final class Relay implements Closeable {
        private final String adapterId;
        private final String bindHost;
        private final int bindPort;
        private final KeyExtractor keyExtractor;
        private final AtomicBoolean running = new AtomicBoolean(false);
        private final Map<String, RelayConnection> connections = new ConcurrentHashMap<>();
        /**
         * Both the socket and thread stay null if start never ran or failed before creating them,
         * which close checks for.
         */
        private DatagramSocket publicSocket;
        private Thread thread;

        private Relay(String adapterId, String bindHost, int bindPort, KeyExtractor keyExtractor) {
            this.adapterId = adapterId;
            this.bindHost = bindHost;
            this.bindPort = bindPort;
            this.keyExtractor = keyExtractor;
        }

        private void start() throws SocketException {
            this.publicSocket = new DatagramSocket(new InetSocketAddress(this.bindHost, this.bindPort));
            // The timeout makes receive return every second so the loop can see running turn
            // false.
            this.publicSocket.setSoTimeout(1_000);
            this.running.set(true);
            this.thread = new Thread(this::run, "VoiceCraft.Java-" + this.adapterId + "-UDP-Relay");
            this.thread.setDaemon(true);
            this.thread.start();
        }

        private void run() {
            // One buffer is reused for every receive, which is why handleClientDatagram copies the
            // bytes out.
            byte[] buffer = new byte[DEFAULT_PACKET_SIZE];
            while (this.running.get()) {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                try {
                    this.publicSocket.receive(datagram);
                    this.handleClientDatagram(datagram);
                } catch (SocketTimeoutException ignored) {
                    // The receive timeout lets the loop re-check the running flag.
                } catch (SocketException exception) {
                    // Once close has cleared running, the exception from closing the socket is
                    // expected and not logged.
                    if (this.running.get()) {
                        logger.warnLocalized("proxy.relay-socket-failed", "$adapter", this.adapterId, "$error", exception.getMessage());
                    }
                } catch (Exception exception) {
                    // Any other failure, such as a failed send to the backend, is logged at debug
                    // level and the loop continues.
                    logger.debugLocalized("proxy.invalid-packet", "$adapter", this.adapterId, "$error", exception.getMessage());
                }
            }
        }

        private void handleClientDatagram(DatagramPacket datagram) throws IOException {
            byte[] payload = new byte[datagram.getLength()];
            System.arraycopy(datagram.getData(), datagram.getOffset(), payload, 0, datagram.getLength());

            Optional<String> routeKey = this.keyExtractor.extract(payload, payload.length);
            if (routeKey.isEmpty()) {
                return;
            }

            BackendRoute route = resolveRoute(this.adapterId, routeKey.get());
            if (route == null) {
                logger.debugLocalized("proxy.route-not-found", "$adapter", this.adapterId, "$route", routeKey.get());
                return;
            }

            // compute makes lookup and replacement atomic per key: a connection whose backend
            // still matches is reused; otherwise the old one is closed, which can wait up to 2
            // seconds for its thread, and a new one opened.
            RelayConnection connection = this.connections.compute(routeKey.get(), (key, existing) -> {
                if (existing != null && existing.matches(route)) {
                    return existing;
                }
                if (existing != null) {
                    existing.close();
                }
                try {
                    return new RelayConnection(key, route);
                } catch (SocketException exception) {
                    logger.warnLocalized("proxy.backend-socket-open-failed", "$adapter", this.adapterId, "$error", exception.getMessage());
                    // Returning null leaves no mapping for the key, so the next datagram tries to
                    // open a socket again.
                    return null;
                }
            });
            if (connection == null) {
                return;
            }
            // A relay closed while this datagram was handled has already closed its connections.
            if (!this.running.get()) {
                this.closeConnection(routeKey.get());
                return;
            }

            // The first sender holds the connection; a datagram from another address with the
            // same key is dropped, so it can't take the backend's answers.
            if (connection.clientAddress == null) {
                connection.clientAddress = datagram.getSocketAddress();
            } else if (!connection.clientAddress.equals(datagram.getSocketAddress())) {
                return;
            }
            connection.sendToBackend(payload);
        }

        private void closeConnection(String routeKey) {
            RelayConnection connection = this.connections.remove(routeKey);
            if (connection != null) {
                connection.close();
            }
        }

        @Override
        public void close() {
            // Clearing running first stops both loops and keeps their socket exceptions during
            // shutdown from being logged; closing the socket then unblocks a receive in progress.
            this.running.set(false);
            this.connections.values().forEach(RelayConnection::close);
            this.connections.clear();
            if (this.publicSocket != null) {
                this.publicSocket.close();
            }
            if (this.thread != null) {
                try {
                    // The wait is bounded so a stuck thread cannot hang shutdown.
                    this.thread.join(2_000L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private final class RelayConnection implements Closeable {
            private final String routeKey;
            private final BackendRoute route;
            private final DatagramSocket backendSocket;
            private final AtomicBoolean open = new AtomicBoolean(true);
            /**
             * Volatile because the relay thread writes it and the backend thread reads it.
             */
            private volatile SocketAddress clientAddress;
            private final Thread backendThread;

            private RelayConnection(String routeKey, BackendRoute route) throws SocketException {
                this.routeKey = routeKey;
                this.route = route;
                // Each connection sends from its own ephemeral local port, so backend replies
                // reach only this connection's thread.
                this.backendSocket = new DatagramSocket();
                this.backendSocket.setSoTimeout(1_000);
                this.backendThread = new Thread(this::runBackendLoop, "VoiceCraft.Java-" + Relay.this.adapterId + "-UDP-Backend-" + routeKey);
                this.backendThread.setDaemon(true);
                this.backendThread.start();
            }

            private boolean matches(BackendRoute other) {
                return Objects.equals(this.route, other);
            }

            private void sendToBackend(byte[] payload) throws IOException {
                // The backend address is built anew for every packet sent.
                DatagramPacket packet = new DatagramPacket(payload, payload.length, this.route.address());
                this.backendSocket.send(packet);
            }

            private void runBackendLoop() {
                byte[] buffer = new byte[DEFAULT_PACKET_SIZE];
                while (this.open.get() && Relay.this.running.get()) {
                    DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                    try {
                        this.backendSocket.receive(datagram);
                        SocketAddress target = this.clientAddress;
                        // Replies that arrive before any client address is known are dropped.
                        if (target == null) {
                            continue;
                        }

                        byte[] payload = new byte[datagram.getLength()];
                        System.arraycopy(datagram.getData(), datagram.getOffset(), payload, 0, datagram.getLength());
                        // Sending through the public socket makes replies come from the same port
                        // the client sends to.
                        Relay.this.publicSocket.send(new DatagramPacket(payload, payload.length, target));
                    } catch (SocketTimeoutException ignored) {
                        // The receive timeout lets the loop re-check the open and running flags.
                    } catch (SocketException exception) {
                        if (this.open.get() && Relay.this.running.get()) {
                            logger.warnLocalized(
                                "proxy.backend-relay-failed",
                                "$adapter", Relay.this.adapterId,
                                "$route", this.routeKey,
                                "$error", exception.getMessage()
                            );
                        }
                    } catch (IOException exception) {
                        logger.debugLocalized("proxy.backend-packet-failed", "$adapter", Relay.this.adapterId, "$route", this.routeKey, "$error", exception.getMessage());
                    }
                }
            }

            @Override
            public void close() {
                // Clearing open before closing the socket means the receive failure caused by the
                // close is not logged.
                this.open.set(false);
                this.backendSocket.close();
                try {
                    this.backendThread.join(2_000L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @FunctionalInterface
    private interface KeyExtractor {
        Optional<String> extract(byte[] data, int length);
    }

    private record RouteKey(String adapterId, String routeKey) {
    }

    /**
     * Record equality compares host and port, which is what matches relies on to decide whether to
     * reuse a connection.
     */
    private record BackendRoute(String host, int port) {
        InetSocketAddress address() {
            return new InetSocketAddress(this.host, this.port);
        }
    }
}
