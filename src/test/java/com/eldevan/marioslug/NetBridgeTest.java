package com.eldevan.marioslug;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each bridge is the one a launched MainActivity registered with its WebView, called as the page
 * would call it. Hosts and clients talk over this machine's own addresses only.
 */
@RunWith(RobolectricTestRunner.class)
public class NetBridgeTest {

    private static final int WAIT_MS = 5000;

    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    private final List<Closeable> sockets = new ArrayList<>();
    private final Map<NetBridge, List<JSONObject>> inbox = new HashMap<>();

    @After
    public void tearDown() throws Exception {
        for (ActivityController<MainActivity> ac : activities) ac.destroy();
        for (Closeable c : sockets) c.close();
        awaitFree(true, NetBridge.TCP_PORT);
        awaitFree(false, NetBridge.UDP_PORT);
    }

    private NetBridge launch() {
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(ac);
        return (NetBridge) Shadows.shadowOf(webOf(ac)).getJavascriptInterface(MainActivity.JS_NAME);
    }

    private static WebView webOf(ActivityController<MainActivity> ac) {
        ViewGroup content = ac.get().findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    /** Polls until an event of type t is queued and takes the first such; others stay queued. */
    private JSONObject next(NetBridge b, String t) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            List<JSONObject> box = collect(b);
            for (JSONObject e : box) {
                if (e.getString("t").equals(t)) {
                    box.remove(e);
                    return e;
                }
            }
            if (System.currentTimeMillis() > end) fail("no " + t + " event in " + box);
            Thread.sleep(20);
        }
    }

    /** The types of all events not yet taken, after polling for ms. */
    private List<String> typesAfter(NetBridge b, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        List<JSONObject> box;
        do {
            box = collect(b);
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        List<String> types = new ArrayList<>();
        for (JSONObject e : box) types.add(e.getString("t"));
        return types;
    }

    private List<JSONObject> collect(NetBridge b) throws Exception {
        List<JSONObject> box = inbox.computeIfAbsent(b, k -> new ArrayList<>());
        JSONArray a = new JSONArray(b.poll());
        for (int i = 0; i < a.length(); i++) box.add(a.getJSONObject(i));
        return box;
    }

    /** p[0] hosts as Ann, p[1] joins it over loopback; both have taken their open event. */
    private NetBridge[] pair() throws Exception {
        NetBridge host = launch();
        NetBridge client = launch();
        assertTrue(host.host("Ann"));
        client.connect("127.0.0.1");
        next(client, "open");
        next(host, "open");
        return new NetBridge[] {host, client};
    }

    /** The host hosts as Ann and the finder discovers it; returns the finder's first found event. */
    private JSONObject findHost(NetBridge host, NetBridge finder) throws Exception {
        assertTrue(host.host("Ann"));
        finder.discover(true);
        return next(finder, "found");
    }

    private Socket raw(int port) throws IOException {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        s.setSoTimeout(WAIT_MS);
        sockets.add(s);
        return s;
    }

    private ServerSocket listener() throws IOException {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        s.setSoTimeout(WAIT_MS);
        sockets.add(s);
        return s;
    }

    /**
     * Waits until the port can be bound again: a socket closed while a thread is blocked on it
     * lets go of its port only when that thread wakes.
     */
    private static void awaitFree(boolean tcp, int port) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            try {
                Closeable c = tcp ? new ServerSocket(port) : new DatagramSocket(port);
                c.close();
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(20);
            }
        }
    }

    /** J2 */
    @Test
    public void localIpIsAnIpv4AddressOfThisMachine() throws Exception {
        String ip = launch().getLocalIp();
        InetAddress a = InetAddress.getByName(ip);
        assertTrue(ip, a instanceof Inet4Address && !ip.isEmpty() && !a.isLoopbackAddress());
        assertNotNull(NetworkInterface.getByInetAddress(a));
    }

    /** J3 */
    @Test
    public void hostBeaconsItsNameAndAcceptsAClient() throws Exception {
        NetBridge host = launch();
        NetBridge finder = launch();
        assertEquals("Ann", findHost(host, finder).getString("name"));
        raw(NetBridge.TCP_PORT);
        JSONObject open = next(host, "open");
        assertEquals("host", open.getString("role"));
        assertEquals("127.0.0.1", open.getString("ip"));
    }

    /** J4 */
    @Test
    public void stopHostEndsServerAndBeacons() throws Exception {
        NetBridge host = launch();
        NetBridge finder = launch();
        findHost(host, finder);
        host.stopHost();
        awaitFree(true, NetBridge.TCP_PORT);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertFalse(typesAfter(finder, 1500).contains("found"));
    }

    /** J5: the paused clock keeps repeats of one ip|name out until it moves. */
    @Test
    public void discoverThrottlesRepeatsAndStops() throws Exception {
        NetBridge host = launch();
        NetBridge finder = launch();
        findHost(host, finder);
        assertFalse(typesAfter(finder, 1500).contains("found"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        next(finder, "found");
        finder.discover(false);
        awaitFree(false, NetBridge.UDP_PORT);
    }

    /** J6 */
    @Test
    public void clientJoinsTheHostItFound() throws Exception {
        NetBridge host = launch();
        NetBridge client = launch();
        String ip = findHost(host, client).getString("ip");
        client.connect(ip);
        assertFalse(next(client, "open").has("ip"));
        assertEquals(ip, next(host, "open").getString("ip"));
    }

    /** J7 */
    @Test
    public void sendDeliversOneJsonSafeLine() throws Exception {
        NetBridge[] p = pair();
        p[1].send("say \"hi\" \\ é 雪\u2028\nnext\r");
        assertEquals("say \"hi\" \\ é 雪\u2028 next ", next(p[0], "msg").getString("d"));
    }

    /** J8 */
    @Test
    public void closeFlushesLinesThenBothSidesSeeClose() throws Exception {
        NetBridge[] p = pair();
        p[1].send("one");
        p[1].send("two");
        p[1].close();
        next(p[1], "close");
        assertEquals("one", next(p[0], "msg").getString("d"));
        assertEquals("two", next(p[0], "msg").getString("d"));
        next(p[0], "close");
    }

    /** J9 */
    @Test
    public void pollDrainsQueuedEventsOnce() throws Exception {
        NetBridge b = launch();
        assertEquals("[]", b.poll());
        b.connect("");
        b.connect(" ");
        JSONArray a = new JSONArray(b.poll());
        assertEquals(2, a.length());
        assertEquals("connect failed: empty address", a.getJSONObject(1).getString("m"));
        assertEquals(new ArrayList<String>(), typesAfter(b, 300));
    }

    /** J10 */
    @Test
    public void newPageStopsEverythingWithoutCloseEvent() throws Exception {
        NetBridge[] p = pair();
        p[0].discover(true);
        WebView web = webOf(activities.get(0));
        Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, MainActivity.PAGE_URL, null);
        next(p[1], "close");
        assertEquals("[]", p[0].poll());
        awaitFree(false, NetBridge.UDP_PORT);
        awaitFree(true, NetBridge.TCP_PORT);
        assertTrue(p[0].host("Ann"));
        raw(NetBridge.TCP_PORT);
        next(p[0], "open");
    }

    /** J11 */
    @Test
    public void destroyedBridgeStartsNothing() throws Exception {
        NetBridge b = launch();
        ServerSocket target = listener();
        activities.remove(0).destroy();
        assertFalse(b.host("Ann"));
        b.discover(true);
        b.connect("127.0.0.1:" + target.getLocalPort());
        awaitFree(false, NetBridge.UDP_PORT);
        try {
            target.setSoTimeout(500);
            target.accept();
            fail("connected after shutdown");
        } catch (SocketTimeoutException expected) {
        }
        assertEquals("[]", b.poll());
    }

    @Test
    public void beaconNamesAreSanitizedAndHostAgainRenames() throws Exception {
        NetBridge host = launch();
        NetBridge finder = launch();
        finder.discover(true);
        assertTrue(host.host("  A|b\n "));
        assertEquals("Ab", next(finder, "found").getString("name"));
        assertTrue(host.host("\u0007|"));
        assertEquals("Player", next(finder, "found").getString("name"));
        assertTrue(host.host(" " + "x".repeat(45)));
        assertEquals("x".repeat(39), next(finder, "found").getString("name"));
    }

    @Test
    public void connectTakesPortFallsBackAndReportsRefusal() throws Exception {
        NetBridge host = launch();
        NetBridge client = launch();
        ServerSocket other = listener();
        client.connect("127.0.0.1:" + other.getLocalPort());
        sockets.add(other.accept());
        next(client, "open");

        host.host("Ann");
        client.connect("127.0.0.1:x");
        next(host, "open");
        next(client, "open");

        other.close();
        client.connect("127.0.0.1:" + other.getLocalPort());
        assertTrue(next(client, "error").getString("m").startsWith("connect failed: "));
        assertEquals(new ArrayList<String>(), typesAfter(client, 300));
    }

    @Test
    public void linesAreSplitOnNewlinesFromAnyPeer() throws Exception {
        NetBridge host = launch();
        host.host("Ann");
        Socket peer = raw(NetBridge.TCP_PORT);
        next(host, "open");
        OutputStream out = peer.getOutputStream();
        out.write("crlf\r\n\r\n\nsp".getBytes(UTF_8));
        out.flush();
        Thread.sleep(100);
        out.write("lit\n".getBytes(UTF_8));
        out.flush();
        assertEquals("crlf", next(host, "msg").getString("d"));
        assertEquals("split", next(host, "msg").getString("d"));
        assertFalse(typesAfter(host, 200).contains("msg"));
        host.send("back");
        BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), UTF_8));
        assertEquals("back", in.readLine());
    }

    @Test
    public void hostKeepsOneClientAndRolesDoNotMix() throws Exception {
        NetBridge[] p = pair();
        assertEquals(-1, raw(NetBridge.TCP_PORT).getInputStream().read());
        p[0].stopHost();
        p[1].send("still");
        assertEquals("still", next(p[0], "msg").getString("d"));
        awaitFree(true, NetBridge.TCP_PORT);
        assertTrue(p[1].host("Bob"));
        next(p[0], "close");
        assertFalse(typesAfter(p[1], 300).contains("close"));
    }

    @Test
    public void hostOnABusyPortFails() throws Exception {
        ServerSocket busy = new ServerSocket(NetBridge.TCP_PORT);
        sockets.add(busy);
        NetBridge b = launch();
        assertFalse(b.host("Ann"));
        assertTrue(next(b, "error").getString("m").startsWith("host failed: "));
    }
}
