/*
 * Lets a WebView page play over the local network. One side hosts a TCP server and broadcasts UDP
 * beacons. The other side listens for those beacons and connects, and then one connection at a
 * time carries newline-framed text lines. Every outcome (found, open, msg, error, close) becomes a
 * JSON string on a queue that the page drains through poll(). Fields shared with background
 * threads are guarded by `lock`, and each background thread keeps the generation number it started
 * with so it can tell when it has been superseded. Every connection failure goes through
 * connectionDied, and a Wi-Fi multicast lock is held while hosting or discovering.
 */
package com.eldevan.marioslug;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class NetBridge {

    private static final String TAG = "MarioSlugNet";

    static final int TCP_PORT = 47800;

    /**
     * discover() binds this port, and beacons are sent to it.
     */
    static final int UDP_PORT = 47801;

    /**
     * Beacons go out once per interval, and only while hosting with no client connected.
     */
    private static final int BEACON_INTERVAL_MS = 1000;

    /**
     * The beacon payload is prefix + name + "|" + TCP port. discoverLoop splits at the last '|',
     * and sanitizeName removes '|' from local names.
     */
    static final String BEACON_PREFIX = "MSLUG1|";

    private static final int CONNECT_TIMEOUT_MS = 4000;

    /**
     * Minimum gap between two "found" events for the same ip|name pair. A one-second beacon sent
     * to several broadcast targets arrives more than once per round, and this collapses those
     * copies into one event.
     */
    private static final long FOUND_THROTTLE_MS = 400;

    /**
     * Limit on UTF-16 chars queued but not yet written on one connection. send() counts against
     * it, and going over kills the connection.
     */
    private static final long MAX_SEND_BACKLOG_CHARS = 16L * 1024 * 1024;

    /**
     * Limit on event chars emitted but not yet returned by poll(). It is checked after every
     * delivered message.
     */
    private static final long MAX_PENDING_EVENT_CHARS = 48L * 1024 * 1024;

    /**
     * Longest unterminated incoming line readLoop will buffer before giving up on the connection.
     */
    private static final int MAX_LINE_BYTES = 8 * 1024 * 1024;
    /**
     * Soft limit per poll() batch. The batch stops once the limit is reached, so the last event
     * taken can push it over.
     */
    private static final int MAX_POLL_CHARS = 2 * 1024 * 1024;

    private static final String CLOSE_EVENT = "{\"t\":\"close\"}";

    /**
     * One daemon thread, used only to force a socket shut after a graceful close. Remove-on-cancel
     * keeps cancelled tasks from piling up in the queue.
     */
    private static final ScheduledExecutorService SCHED;
    static {
        ScheduledThreadPoolExecutor s =
            new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "mslug-sched");
                    t.setDaemon(true);
                    return t;
                }
            });
        s.setRemoveOnCancelPolicy(true);
        SCHED = s;
    }

    // Distinct instance, compared by identity, that tells the writer thread to stop.
    private static final String POISON = new String("\0poison");

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Held as the application context so the bridge does not keep a page's Activity alive.
     */
    private final Context appCtx;

    /**
     * Outgoing events for the page. pendingChars is their total length: emit adds to it, poll
     * subtracts what it takes, and page reset and shutdown zero it.
     */
    private final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
    private final AtomicLong pendingChars = new AtomicLong();

    /**
     * Guards server, beaconThread, discoverSocket, mcastLock, pendingConnect, writes to conn,
     * destroyed and the three generation counters.
     */
    private final Object lock = new Object();

    private ServerSocket server;
    private Thread beaconThread;
    private volatile String hostName = "Player";
    private DatagramSocket discoverSocket;
    private WifiManager.MulticastLock mcastLock;
    private Socket pendingConnect;
    /**
     * Volatile so send() can read the current connection without taking lock.
     */
    private volatile Connection conn;
    /**
     * Set once by shutdown(). After that, host, discover and connect return without starting
     * anything.
     */
    private boolean destroyed;
    /**
     * Each start or stop bumps the matching counter, and a worker compares its captured value
     * before acting. Example: connect() takes gen 3, then close() bumps it to 4. When the connect
     * thread finishes it sees 3 != 4 and closes its socket instead of publishing it.
     */
    private int hostGen, discoverGen, connectGen;

    public NetBridge(Context ctx) {
        appCtx = ctx.getApplicationContext();
    }


    /**
     * Scores each IPv4 address as its interface score plus 10 if site-local. A wlan0 address at
     * 192.168.x.x scores 110, and rmnet interfaces are skipped at -1. The strict comparison keeps
     * the first address on a tie. Returns "" when nothing qualifies or on any error.
     */
    @JavascriptInterface
    public String getLocalIp() {
        try {
            String best = "";
            int bestScore = -1;
            for (NetworkInterface ni : interfaces()) {
                int s = interfaceScore(ni);
                if (s < 0) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress a = ia.getAddress();
                    if (!(a instanceof Inet4Address)
                        || a.isLoopbackAddress() || a.isLinkLocalAddress()) {
                        continue;
                    }
                    int score = s + (a.isSiteLocalAddress() ? 10 : 0);
                    if (score > bestScore) {
                        bestScore = score;
                        best = a.getHostAddress();
                    }
                }
            }
            return best;
        } catch (Throwable t) {
            Log.w(TAG, "getLocalIp failed", t);
            return "";
        }
    }

    @JavascriptInterface
    public boolean host(String name) {
        synchronized (lock) {
            if (destroyed) return false;
            hostName = sanitizeName(name);
            // If already hosting, only the name changes and the beacon loop picks it up on its
            // next round. A host-role connection is never closed here.
            if (server != null && !server.isClosed()) return true;
            cancelPendingConnectLocked();

            Connection c = conn;
            // A client-role connection is dropped without a close event, because hosting replaces
            // that role.
            if (c != null && !c.isHost) {
                conn = null;
                c.close(false, false);
            }

            final ServerSocket ss;
            try {
                // Created unbound so address reuse is set before binding. The backlog is 8,
                // although acceptLoop keeps only one client.
                ss = new ServerSocket();
                ss.setReuseAddress(true);
                try {
                    ss.bind(new InetSocketAddress(TCP_PORT), 8);
                } catch (IOException e) {
                    // The half-made socket is closed before the error is reported, so a failed
                    // bind leaves nothing open.
                    closeQuietly(ss);
                    throw e;
                }
            } catch (IOException e) {
                emitError("host failed: " + describe(e));
                return false;
            }
            server = ss;
            // The beacon thread checks this generation. The accept thread instead checks that
            // `server` is still its own socket.
            final int gen = ++hostGen;

            Thread at = new Thread(new Runnable() {
                @Override public void run() { acceptLoop(ss); }
            }, "mslug-accept");
            at.setDaemon(true);
            at.start();

            beaconThread = new Thread(new Runnable() {
                @Override public void run() { beaconLoop(gen); }
            }, "mslug-beacon");
            beaconThread.setDaemon(true);
            beaconThread.start();

            updateMulticastLockLocked();
            Log.i(TAG, "hosting as '" + hostName + "' on " + TCP_PORT);
            return true;
        }
    }

    /**
     * Closing the server and beacon does not touch a connection that is already open.
     */
    @JavascriptInterface
    public void stopHost() {
        synchronized (lock) {
            stopHostLocked();
            updateMulticastLockLocked();
        }
    }

    @JavascriptInterface
    public void discover(boolean enabled) {
        synchronized (lock) {
            if (destroyed) return;
            if (!enabled) {
                stopDiscoverLocked();
            } else if (discoverSocket == null) {
                final DatagramSocket s;
                try {
                    // Created unbound so address reuse and broadcast are set before the bind.
                    s = new DatagramSocket(null);
                    try {
                        s.setReuseAddress(true);
                        s.setBroadcast(true);
                        s.bind(new InetSocketAddress(UDP_PORT));
                    } catch (IOException e) {
                        s.close();
                        throw e;
                    }
                } catch (IOException e) {
                    emitError("discover failed: " + describe(e));
                    return;
                }
                discoverSocket = s;
                // discoverLoop stops once discoverGen no longer matches, even if a packet is
                // already in hand.
                final int gen = ++discoverGen;
                Thread rt = new Thread(new Runnable() {
                    @Override public void run() { discoverLoop(s, gen); }
                }, "mslug-discover");
                rt.setDaemon(true);
                rt.start();
            }
            updateMulticastLockLocked();
        }
    }

    @JavascriptInterface
    public void connect(String addr) {
        String a = (addr == null) ? "" : addr.trim();
        String target = a;
        int port = TCP_PORT;
        int colon = a.lastIndexOf(':');
        if (colon > 0 && a.indexOf(':') == colon) {
            try {
                port = Integer.parseInt(a.substring(colon + 1));
            } catch (NumberFormatException e) {
                port = TCP_PORT;
            }
            target = a.substring(0, colon);
        }
        final String host = target;
        final int tport = port;
        if (host.isEmpty()) {
            emitError("connect failed: empty address");
            return;
        }

        synchronized (lock) {
            if (destroyed) return;
            // Hosting and any connection are dropped so only one role is active. The old
            // connection closes without a close event and is not drained.
            stopHostLocked();
            cancelPendingConnectLocked();
            Connection c = conn;
            if (c != null) {
                conn = null;
                c.close(false, false);
            }
            final int gen = ++connectGen;
            // Stored before the thread starts so a later cancel can close the socket and break a
            // blocked connect.
            final Socket s = new Socket();
            pendingConnect = s;
            Thread t = new Thread(new Runnable() {
                @Override public void run() { connectTask(s, host, tport, gen); }
            }, "mslug-connect");
            t.setDaemon(true);
            t.start();
            updateMulticastLockLocked();
        }
    }

    @JavascriptInterface
    public void send(String line) {
        Connection c = conn;
        if (c != null && line != null) {
            if (line.indexOf('\n') >= 0 || line.indexOf('\r') >= 0) {
                line = line.replace('\n', ' ').replace('\r', ' ');
            }
            c.send(line);
        }
    }

    /**
     * Ends everything the page started. The connection closes gracefully, so queued lines are
     * flushed, and one close event is emitted.
     */
    @JavascriptInterface
    public void close() {
        synchronized (lock) {
            stopHostLocked();
            stopDiscoverLocked();
            cancelPendingConnectLocked();
            Connection c = conn;
            if (c != null) {
                conn = null;
                c.close(true, true);
            }
            updateMulticastLockLocked();
        }
    }

    @JavascriptInterface
    public String poll() {
        String first = events.poll();
        if (first == null) return "[]";
        StringBuilder b = new StringBuilder(first.length() + 64);
        b.append('[').append(first);
        long taken = first.length();
        while (taken < MAX_POLL_CHARS) {
            String e = events.poll();
            if (e == null) break;
            b.append(',').append(e);
            taken += e.length();
        }
        pendingChars.addAndGet(-taken);
        return b.append(']').toString();
    }


    /**
     * Used when a new page loads. Everything stops without a close event, and events still queued
     * for the old page are thrown away. Unlike shutdown, the bridge stays usable.
     */
    void resetForNewPage() {
        synchronized (lock) {
            stopHostLocked();
            stopDiscoverLocked();
            cancelPendingConnectLocked();
            Connection c = conn;
            if (c != null) {
                conn = null;
                c.close(false, false);
            }
            updateMulticastLockLocked();
            events.clear();
            pendingChars.set(0);
        }
    }

    /**
     * updateMulticastLockLocked already releases the lock because `destroyed` makes it unwanted.
     * The explicit release is guarded by isHeld, so the two never collide.
     */
    void shutdown() {
        synchronized (lock) {
            destroyed = true;
            stopHostLocked();
            stopDiscoverLocked();
            cancelPendingConnectLocked();
            Connection c = conn;
            if (c != null) {
                conn = null;
                c.close(false, false);
            }
            updateMulticastLockLocked();
            if (mcastLock != null && mcastLock.isHeld()) {
                try { mcastLock.release(); } catch (Throwable ignored) {}
            }
            events.clear();
            pendingChars.set(0);
        }
    }


    private void stopHostLocked() {
        // Bumping hostGen makes the beacon loop exit at its next check even if the interrupt lands
        // outside its sleep. Closing the server makes accept() throw, which ends acceptLoop.
        ++hostGen;
        if (server != null) {
            closeQuietly(server);
            server = null;
            Log.i(TAG, "host stopped");
        }
        if (beaconThread != null) {
            beaconThread.interrupt();
            beaconThread = null;
        }
    }

    /**
     * Runs until its own server socket is closed or replaced. Transient accept errors are retried
     * every 100 ms. While a connection exists, extra clients are closed and the loop keeps
     * listening.
     */
    private void acceptLoop(ServerSocket ss) {
        while (true) {
            final Socket client;
            try {
                client = ss.accept();
            } catch (IOException e) {
                if (ss.isClosed()) return;
                Log.w(TAG, "accept failed: " + e);
                SystemClock.sleep(100);
                continue;
            }
            synchronized (lock) {
                if (server != ss || destroyed || conn != null) {
                    // A closed or replaced server ends the loop, while a busy one only turns this
                    // client away.
                    if (destroyed || server != ss) {
                        closeQuietly(client);
                        return;
                    }
                    Log.i(TAG, "rejecting extra client " + client.getInetAddress());
                    closeQuietly(client);
                    continue;
                }
                configureSocket(client);
                String ip = hostAddress(client.getInetAddress());
                Connection c = new Connection(client, true);
                conn = c;
                // Emitted before the threads start, so the page always sees "open" before any
                // "msg" from this peer.
                emit("{\"t\":\"open\",\"role\":\"host\",\"ip\":" + jsonString(ip) + "}");
                c.start();
                Log.i(TAG, "client connected from " + ip);
            }
        }
    }

    /**
     * Reads its state under lock on every round and exits as soon as it is stale. An interrupt
     * from stopHostLocked during the sleep also ends it. Only the first round's targets are
     * logged.
     */
    private void beaconLoop(final int gen) {
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            sock.setBroadcast(true);
            boolean loggedTargets = false;
            while (true) {
                boolean connected;
                String name;
                synchronized (lock) {
                    // Checking gen as well as server stops an old loop from beaconing for a newer
                    // host() session.
                    if (gen != hostGen || server == null || destroyed) return;
                    connected = (conn != null);
                    name = hostName;
                }
                if (!connected) {
                    List<String> sent = sendBeacons(sock, name);
                    if (!loggedTargets) {
                        loggedTargets = true;
                        Log.i(TAG, "beacon targets: " + sent);
                    }
                }
                try {
                    Thread.sleep(BEACON_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } catch (IOException e) {
            emitError("beacon failed: " + describe(e));
        } finally {
            if (sock != null) sock.close();
        }
    }

    private List<String> sendBeacons(DatagramSocket sock, String name) {
        // Gathers the all-ones broadcast address plus each usable interface's broadcast address.
        // The LinkedHashSet removes duplicates and keeps send order. Per-target failures go into
        // the returned log list instead of stopping the round.
        byte[] data = (BEACON_PREFIX + name + "|" + TCP_PORT)
            .getBytes(StandardCharsets.UTF_8);
        List<String> sent = new ArrayList<>();
        Set<InetAddress> targets = new LinkedHashSet<>();
        try {
            targets.add(InetAddress.getByAddress(new byte[]{-1, -1, -1, -1}));
        } catch (IOException ignored) {}
        for (NetworkInterface ni : interfaces()) {
            if (interfaceScore(ni) < 0) continue;
            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                InetAddress b = broadcastOf(ia);
                if (b != null) {
                    targets.add(b);
                }
            }
        }
        for (InetAddress t : targets) {
            try {
                sock.send(new DatagramPacket(data, data.length, t, UDP_PORT));
                sent.add(t.getHostAddress());
            } catch (IOException e) {
                sent.add(t.getHostAddress() + "(fail:" + e.getMessage() + ")");
            }
        }
        // Also send through sockets bound to each Wi-Fi/Ethernet network, so beacons
        // leave on the LAN even when the default route is another network.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Only Wi-Fi and Ethernet networks that have at least one broadcastable IPv4
                // address get a bound socket.
                for (Network netw : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(netw);
                    if (caps == null) continue;
                    if (!(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                        continue;
                    }
                    LinkProperties lp = cm.getLinkProperties(netw);
                    if (lp == null) continue;
                    List<InetAddress> nb = new ArrayList<>();
                    for (LinkAddress la : lp.getLinkAddresses()) {
                        InetAddress b = broadcastOf(la.getAddress(), la.getPrefixLength());
                        if (b != null) nb.add(b);
                    }
                    if (nb.isEmpty()) continue;
                    nb.add(InetAddress.getByAddress(new byte[]{-1, -1, -1, -1}));
                    // A fresh socket is made for each network on every round and is always closed
                    // in the finally block.
                    DatagramSocket ns = new DatagramSocket();
                    try {
                        ns.setBroadcast(true);
                        netw.bindSocket(ns);
                        for (InetAddress b : nb) {
                            try {
                                ns.send(new DatagramPacket(data, data.length, b, UDP_PORT));
                                sent.add(b.getHostAddress() + "@net" + netw);
                            } catch (IOException ignored) {}
                        }
                    } finally {
                        ns.close();
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure in this phase skips the remaining networks for this round, but the
            // interface-based sends above have already gone out.
            sent.add("(network-bound send failed: " + t + ")");
        }
        return sent;
    }


    private void stopDiscoverLocked() {
        ++discoverGen;
        if (discoverSocket != null) {
            discoverSocket.close();
            discoverSocket = null;
        }
    }

    /**
     * Accepts "prefix|name|digits", splitting at the last '|', with a 1–5 digit port whose value
     * is not passed on. "MSLUG1|Ann|47800" yields name "Ann". Repeats of one ip|name within
     * FOUND_THROTTLE_MS are dropped, and the map is emptied once it passes 256 keys.
     */
    private void discoverLoop(DatagramSocket sock, final int gen) {
        byte[] buf = new byte[1024];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        Map<String, Long> seenAt = new HashMap<>();
        while (true) {
            try {
                // The packet length is reset before every receive, because receive shrinks it to
                // the previous packet's size.
                p.setLength(buf.length);
                sock.receive(p);
            } catch (IOException e) {
                return;
            }
            String line = new String(p.getData(), p.getOffset(), p.getLength(),
                StandardCharsets.UTF_8).trim();
            if (!line.startsWith(BEACON_PREFIX)) continue;
            int bar = line.lastIndexOf('|');
            if (bar < BEACON_PREFIX.length()) continue;
            String name = line.substring(BEACON_PREFIX.length(), bar);
            String portStr = line.substring(bar + 1);
            if (portStr.isEmpty() || portStr.length() > 5) continue;
            boolean numeric = true;
            for (int i = 0; i < portStr.length(); i++) {
                if (portStr.charAt(i) < '0' || portStr.charAt(i) > '9') {
                    numeric = false;
                    break;
                }
            }
            if (!numeric) continue;

            InetAddress from = p.getAddress();
            if (from == null) continue;
            String ip = hostAddress(from);
            boolean hosting;
            synchronized (lock) {
                // A newer discover session or a stop makes this loop exit even when a packet is
                // already in hand.
                if (gen != discoverGen) return;
                hosting = server != null;
            }
            // Skip our own beacons while hosting.
            if (hosting && isOwnAddress(from)) continue;
            // elapsedRealtime is monotonic, so a wall-clock change cannot break the throttle.
            long now = SystemClock.elapsedRealtime();
            String key = ip + "|" + name;
            Long last = seenAt.get(key);
            if (last != null && now - last < FOUND_THROTTLE_MS) continue;
            seenAt.put(key, now);
            if (seenAt.size() > 256) seenAt.clear();
            emit("{\"t\":\"found\",\"ip\":" + jsonString(ip)
                + ",\"name\":" + jsonString(name) + "}");
        }
    }


    private void cancelPendingConnectLocked() {
        // Closing the socket makes a blocked connect fail. The bumped generation stops that
        // failure from being reported as an error.
        ++connectGen;
        if (pendingConnect != null) {
            closeQuietly(pendingConnect);
            pendingConnect = null;
        }
    }

    /**
     * The name is resolved first, then the socket is bound to the network whose subnet holds the
     * target, so the traffic stays on the LAN. If binding fails, the default route is used. Errors
     * are reported only if this attempt is still current.
     */
    private void connectTask(Socket s, String host, int port, int gen) {
        try {
            InetAddress ip = InetAddress.getByName(host);
            Network n = findNetworkFor(ip);
            if (n != null) {
                try {
                    n.bindSocket(s);
                } catch (Throwable bindErr) {
                    Log.w(TAG, "bindSocket failed, using default route: " + bindErr);
                }
            }
            configureSocket(s);
            s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
        } catch (Throwable e) {
            closeQuietly(s);
            synchronized (lock) {
                if (gen == connectGen && !destroyed) {
                    pendingConnect = null;
                    emitError("connect failed: " + describe(e));
                }
            }
            return;
        }
        synchronized (lock) {
            // The socket is discarded if a newer attempt, shutdown or another connection has taken
            // over while it was connecting.
            if (gen != connectGen || destroyed || conn != null) {
                closeQuietly(s);
                return;
            }
            pendingConnect = null;
            Connection c = new Connection(s, false);
            conn = c;
            // Unlike the host's open event, this one carries no ip.
            emit("{\"t\":\"open\",\"role\":\"client\"}");
            c.start();
            Log.i(TAG, "connected to " + host + ":" + port);
        }
    }

    // Finds the network whose IPv4 subnet contains the given address.
    private Network findNetworkFor(InetAddress ip) {
        if (!(ip instanceof Inet4Address) || ip.isLoopbackAddress()) return null;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            byte[] target = ip.getAddress();
            for (Network n : cm.getAllNetworks()) {
                LinkProperties lp = cm.getLinkProperties(n);
                if (lp == null) continue;
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress self = la.getAddress();
                    if (!(self instanceof Inet4Address)) continue;
                    int prefix = la.getPrefixLength();
                    if (prefix <= 0 || prefix > 32) continue;
                    int mask = (prefix == 32) ? -1 : (~((1 << (32 - prefix)) - 1));
                    if ((toInt(self.getAddress()) & mask)
                        == (toInt(target) & mask)) {
                        return n;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "findNetworkFor failed: " + t);
        }
        return null;
    }


    /**
     * Owns one socket and its reader and writer threads. The `closed` flag is guarded by this
     * object's monitor, and close() only acts on the first call.
     */
    private final class Connection {

        final Socket sock;
        final boolean isHost;
        final LinkedBlockingQueue<String> outQ = new LinkedBlockingQueue<>();
        /**
         * Chars sent but not yet written. It goes up in send() and down in writeLoop after each
         * line is written.
         */
        final AtomicLong outChars = new AtomicLong();
        private boolean closed;

        Connection(Socket s, boolean host) {
            sock = s;
            isHost = host;
        }

        void start() {
            Thread rx = new Thread(new Runnable() {
                @Override public void run() { readLoop(); }
            }, "mslug-rx");
            Thread tx = new Thread(new Runnable() {
                @Override public void run() { writeLoop(); }
            }, "mslug-tx");
            rx.setDaemon(true);
            tx.setDaemon(true);
            rx.start();
            tx.start();
        }

        synchronized boolean isClosed() {
            return closed;
        }

        /**
         * The line is counted before it is queued, so going over the limit raises an error, kills
         * the connection and drops the line. The count is in UTF-16 chars, not encoded bytes.
         */
        void send(String line) {
            if (isClosed()) return;
            if (outChars.addAndGet(line.length()) > MAX_SEND_BACKLOG_CHARS) {
                emitError("send backlog overflow (peer not reading)");
                connectionDied(this);
                return;
            }
            outQ.add(line);
        }

        void close(boolean notifyJs, boolean graceful) {
            // The close event is emitted under the same monitor that deliver checks, so no "msg"
            // event can follow "close".
            synchronized (this) {
                if (closed) return;
                closed = true;
                if (notifyJs) emit(CLOSE_EVENT);
            }
            // Graceful close puts the poison after the queued lines so the writer flushes them,
            // then shuts output. The 500 ms task closes the socket either way. Hard close shuts
            // the socket first, drops pending lines, and uses the poison only to wake the writer.
            if (graceful) {
                // Let the writer drain the queue, then force the socket shut.
                outQ.add(POISON);
                SCHED.schedule(new Runnable() {
                    @Override public void run() { closeQuietly(sock); }
                }, 500, TimeUnit.MILLISECONDS);
            } else {
                closeQuietly(sock);
                outQ.clear();
                outQ.add(POISON);
            }
        }

        /**
         * Splits the byte stream on '\n'. Bytes after the last newline are held in `pending` and
         * joined to the start of the next read. Reading "ab\ncd" delivers "ab" and keeps "cd", and
         * then "e\n" delivers "cde". However the loop ends, it reports through connectionDied.
         */
        private void readLoop() {
            byte[] chunk = new byte[65536];
            byte[] pending = new byte[16384];
            int pendingLen = 0;
            try {
                InputStream in = sock.getInputStream();
                while (!isClosed()) {
                    int n = in.read(chunk);
                    if (n < 0) break;
                    int start = 0;
                    for (int i = 0; i < n; i++) {
                        if (chunk[i] != '\n') continue;
                        int len = i - start;
                        // With nothing pending, the line is delivered straight from the read
                        // buffer without copying.
                        if (pendingLen == 0) {
                            deliver(chunk, start, len);
                        } else {
                            int total = pendingLen + len;
                            pending = ensure(pending, total);
                            System.arraycopy(chunk, start, pending, pendingLen, len);
                            deliver(pending, 0, total);
                            pendingLen = 0;
                        }
                        start = i + 1;
                    }
                    int tail = n - start;
                    if (tail > 0) {
                        pendingLen += tail;
                        // Only the unterminated tail counts toward the limit, and it is checked
                        // before the buffer grows.
                        if (pendingLen > MAX_LINE_BYTES) {
                            throw new IOException("incoming line too long");
                        }
                        pending = ensure(pending, pendingLen);
                        System.arraycopy(chunk, start, pending, pendingLen - tail, tail);
                    }
                }
            } catch (IOException e) {
                if (!isClosed()) Log.i(TAG, "connection read ended: " + e);
            } finally {
                connectionDied(this);
            }
        }

        private void deliver(byte[] b, int off, int len) {
            // Removes one trailing '\r' so CRLF peers work, and drops empty lines. The bytes are
            // decoded as UTF-8 and wrapped as a "msg" event.
            if (len > 0 && b[off + len - 1] == '\r') len--;
            if (len <= 0) return;
            String msg = "{\"t\":\"msg\",\"d\":"
                + jsonString(new String(b, off, len, StandardCharsets.UTF_8)) + "}";
            synchronized (this) {
                if (closed) return;
                emit(msg);
            }
            // Checked after emitting, so the message that crosses the limit is still delivered
            // before the connection is killed.
            if (pendingChars.get() > MAX_PENDING_EVENT_CHARS) {
                emitError("receive backlog overflow (poll() not called)");
                connectionDied(this);
            }
        }

        /**
         * Blocks for one line, then writes every line already queued before a single flush, which
         * batches bursts. A return on the poison skips connectionDied, because close() has already
         * run by then.
         */
        private void writeLoop() {
            try {
                OutputStream out = new BufferedOutputStream(sock.getOutputStream(),
                    65536);
                while (true) {
                    String line = outQ.take();
                    while (line != null) {
                        // The poison is compared by identity, so a real line with the same text is
                        // still written.
                        if (line == POISON) {
                            out.flush();
                            try {
                                // Shutting the output sends EOF to the peer while leaving the
                                // reader running until the socket is closed.
                                sock.shutdownOutput();
                            } catch (IOException ignored) {
                            }
                            return;
                        }
                        out.write(line.getBytes(StandardCharsets.UTF_8));
                        out.write('\n');
                        outChars.addAndGet(-line.length());
                        line = outQ.poll();
                    }
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                if (!isClosed()) Log.i(TAG, "connection write ended: " + e);
            }
            connectionDied(this);
        }
    }

    private void connectionDied(Connection connection) {
        // conn is cleared only if it still points to this connection, so a late failure from an
        // old connection cannot drop a newer one. close() does nothing if this connection is
        // already closed.
        synchronized (lock) {
            if (conn == connection) {
                conn = null;
            }
        }
        connection.close(true, false);
    }


    private void emit(String jsonEvent) {
        // The count goes up before the event is queued, so a concurrent poll() cannot make
        // pendingChars drop below the true total.
        pendingChars.addAndGet(jsonEvent.length());
        events.add(jsonEvent);
    }

    private void emitError(String message) {
        Log.w(TAG, message);
        emit("{\"t\":\"error\",\"m\":" + jsonString(message) + "}");
    }

    private void updateMulticastLockLocked() {
        // The lock is wanted while hosting or discovering. It is created lazily and is not
        // reference-counted, so one release undoes any number of acquires. Errors are logged and
        // never thrown.
        boolean want = !destroyed && (server != null || discoverSocket != null);
        try {
            if (mcastLock == null) {
                if (!want) return;
                WifiManager wm = (WifiManager)
                    appCtx.getSystemService(Context.WIFI_SERVICE);
                if (wm == null) return;
                mcastLock = wm.createMulticastLock("mslug-lan");
                mcastLock.setReferenceCounted(false);
            }
            if (want && !mcastLock.isHeld()) {
                mcastLock.acquire();
            } else if (!want && mcastLock.isHeld()) {
                mcastLock.release();
            }
        } catch (Throwable t) {
            Log.w(TAG, "multicast lock: " + t);
        }
    }

    private static void configureSocket(Socket s) {
        // No-delay sends small lines at once, keep-alive is turned on, and a zero timeout makes
        // reads block with no time limit.
        try { s.setTcpNoDelay(true); } catch (IOException ignored) {}
        try { s.setKeepAlive(true); } catch (IOException ignored) {}
        try { s.setSoTimeout(0); } catch (IOException ignored) {}
    }

    private static List<NetworkInterface> interfaces() {
        // Returns a snapshot list, or an empty list on null or on any error.
        try {
            Enumeration<NetworkInterface> e =
                NetworkInterface.getNetworkInterfaces();
            if (e == null) return Collections.emptyList();
            return Collections.list(e);
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    // Ranks interfaces by how likely they face the local LAN; -1 means skip.
    private static int interfaceScore(NetworkInterface ni) {
        // A down, loopback or point-to-point interface, or an error while checking, returns -1.
        try {
            if (!ni.isUp() || ni.isLoopback() || ni.isPointToPoint()) return -1;
        } catch (IOException e) {
            return -1;
        }
        String n = (ni.getName() == null) ? "" : ni.getName().toLowerCase(Locale.ROOT);
        // Names of cellular, tunnel, virtual and similar interfaces are skipped by prefix.
        if (n.startsWith("rmnet") || n.startsWith("ccmni") || n.startsWith("pdp")
            || n.startsWith("v4-") || n.startsWith("tun") || n.startsWith("dummy")
            || n.startsWith("ppp") || n.startsWith("clat") || n.startsWith("ipsec")
            || n.startsWith("ims") || n.startsWith("lo") || n.startsWith("sit")
            || n.startsWith("ip6") || n.startsWith("gre") || n.startsWith("seth")
            || n.startsWith("radio")) {
            return -1;
        }
        // An exact wlan0 ranks above other wlan, ap and softap names, then Ethernet, Wi-Fi Direct,
        // USB and Bluetooth tethering, and 30 for anything else.
        if (n.equals("wlan0")) return 100;
        if (n.startsWith("ap") || n.startsWith("swlan") || n.startsWith("softap")
            || n.startsWith("wlan")) return 90;
        if (n.startsWith("eth")) return 80;
        if (n.startsWith("p2p")) return 60;
        if (n.startsWith("rndis") || n.startsWith("usb")
            || n.startsWith("bt-pan") || n.startsWith("bnep")) return 50;
        return 30;
    }

    /**
     * Uses the broadcast address the system reports. If there is none, it computes one from the
     * prefix length. Loopback, link-local and non-IPv4 addresses give null.
     */
    private static InetAddress broadcastOf(InterfaceAddress ia) {
        InetAddress a = ia.getAddress();
        if (!(a instanceof Inet4Address) || a.isLoopbackAddress()
            || a.isLinkLocalAddress()) {
            return null;
        }
        InetAddress b = ia.getBroadcast();
        if (b != null) return b;
        return broadcastOf(a, ia.getNetworkPrefixLength());
    }

    private static InetAddress broadcastOf(InetAddress a, int prefix) {
        if (!(a instanceof Inet4Address) || a.isLoopbackAddress()
            || a.isLinkLocalAddress() || prefix < 8 || prefix > 30) {
            return null;
        }
        int broadcast = toInt(a.getAddress()) | ((1 << (32 - prefix)) - 1);
        try {
            return InetAddress.getByAddress(new byte[] {
                (byte) (broadcast >>> 24), (byte) (broadcast >>> 16),
                (byte) (broadcast >>> 8), (byte) broadcast});
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean isOwnAddress(InetAddress a) {
        // True for loopback, wildcard, or any address assigned to a local interface.
        if (a.isLoopbackAddress() || a.isAnyLocalAddress()) return true;
        try {
            return NetworkInterface.getByInetAddress(a) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Packs big-endian. Masking with 0xff stops sign extension on bytes of 128 or more.
     */
    private static int toInt(byte[] a) {
        return ((a[0] & 0xff) << 24) | ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8)
            | (a[3] & 0xff);
    }

    /**
     * Grows by doubling and copies the whole old buffer. With 16384 and a need of 20000 it returns
     * a 32768-byte copy.
     */
    private static byte[] ensure(byte[] buf, int need) {
        if (need <= buf.length) return buf;
        int cap = buf.length;
        while (cap < need) cap *= 2;
        byte[] grown = new byte[cap];
        System.arraycopy(buf, 0, grown, 0, buf.length);
        return grown;
    }

    private static String hostAddress(InetAddress a) {
        if (a == null) return "";
        String s = a.getHostAddress();
        if (s.startsWith("::ffff:")) s = s.substring(7);
        return s;
    }

    private static String describe(Throwable t) {
        String m = t.getMessage();
        // Falls back to the simple class name when the message is null or empty.
        return (m == null || m.isEmpty()) ? t.getClass().getSimpleName() : m;
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (Throwable ignored) {
        }
    }

    private static String sanitizeName(String raw) {
        // Drops '|' (the beacon separator) and control chars and keeps at most 40 chars, then
        // trims. "  A|b\n " becomes "Ab". An empty result becomes "Player".
        StringBuilder b = new StringBuilder();
        String s = (raw == null) ? "" : raw;
        for (int i = 0; i < s.length() && b.length() < 40; i++) {
            char c = s.charAt(i);
            if (c == '|' || c < 0x20 || c == 0x7f) continue;
            b.append(c);
        }
        String out = b.toString().trim();
        return out.isEmpty() ? "Player" : out;
    }

    /**
     * A fast scan finds the first char that needs escaping. If there is none, the string is just
     * quoted. Otherwise the clean prefix is copied and the rest is escaped. U+2028 and U+2029 are
     * escaped too, so the output is also valid JavaScript source.
     */
    static String jsonString(String s) {
        int len = s.length();
        int i = 0;
        while (i < len) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '"' || c == '\\' || c == 0x2028 || c == 0x2029) break;
            i++;
        }
        if (i == len) return "\"" + s + "\"";
        StringBuilder b = new StringBuilder(len + 32 + len / 8);
        b.append('"').append(s, 0, i);
        while (i < len) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        b.append("\\u")
                         .append(HEX[(c >> 12) & 0xf]).append(HEX[(c >> 8) & 0xf])
                         .append(HEX[(c >> 4) & 0xf]).append(HEX[c & 0xf]);
                    } else {
                        b.append(c);
                    }
            }
            i++;
        }
        return b.append('"').toString();
    }
}
