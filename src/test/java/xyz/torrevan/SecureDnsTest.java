/*
 * Tests SecureDns's DNS-over-HTTPS lookups against a loopback MockWebServer whose dispatcher
 * builds DNS wire-format replies, checking both the answers and the server's request count. The
 * first @Before starts a static server and publishes its URL through SecureDns.URL_PROPERTY. Each
 * test then clears the shared failing flag and re-enables SecureDns. All lookups go through the
 * Dns of SecureDns.client, so caching, fallback to the hosts file and the failure back-off are all
 * seen through one client.
 */
package xyz.torrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Base64;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SecureDns against a local DoH server that answers 192.0.2.7 for every name but "missing.*"
 * (NXDOMAIN); the system resolver reads src/test/resources/hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureDnsTest {
    // One server for the class: SecureDns builds its DoH client once per process.
    private static MockWebServer doh;
    /**
     * Written by the test thread and read by the server's dispatcher thread, hence volatile; while
     * true, every DoH query gets a 500.
     */
    private static volatile boolean failing;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void enable() throws Exception {
        // Only the first test starts the server and sets the URL property; later tests reuse both.
        if (doh == null) {
            doh = new MockWebServer();
            doh.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // Requests without a dns parameter, such as the plain GET in the last test,
                    // get an empty 200 reply.
                    if (request.getRequestUrl().queryParameter("dns") == null) return new MockResponse();
                    return failing ? new MockResponse().setResponseCode(500) : answer(request);
                }
            });
            doh.start(InetAddress.getByName("127.0.0.1"), 0);
            System.setProperty(SecureDns.URL_PROPERTY, "http://127.0.0.1:" + doh.getPort() + "/dns-query");
        }
        // Reset for each test so a failure switched on by one test cannot leak into the next.
        failing = false;
        SecureDns.setEnabled(app, true);
    }

    /** A wire-format answer to the query: one A record, none for AAAA. */
    private static MockResponse answer(RecordedRequest request) {
        // The GET form of DoH carries the query base64url-encoded in the dns parameter.
        byte[] query = Base64.getUrlDecoder().decode(request.getRequestUrl().queryParameter("dns"));
        boolean missing = new String(query).contains("missing");
        // The question ends with a two-byte type and a two-byte class, so length minus 3 is the
        // type's low byte; 1 means an A query.
        boolean a = query[query.length - 3] == 1 && !missing;
        // The reply starts as a copy of the header and question; the 16 extra bytes fit one A
        // record: 2 name pointer, 2 type, 2 class, 4 TTL, 2 length, 4 address.
        ByteBuffer out = ByteBuffer.allocate(query.length + 16).put(query);
        // Offset 2 is the header's flags word, set to a response that carries NXDOMAIN for missing
        // names; offset 6 is the answer count, 1 only for a found A query.
        out.putShort(2, (short) (missing ? 0x8183 : 0x8180)).putShort(6, (short) (a ? 1 : 0));
        if (a) out.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(new byte[]{(byte) 192, 0, 2, 7});
        return new MockResponse().setHeader("Content-Type", "application/dns-message")
            .setBody(new Buffer().write(out.array(), 0, out.position()));
    }

    /**
     * Returns the first address, or unknown when the lookup throws.
     */
    private static String lookup(String host) {
        try {
            return SecureDns.client(RuntimeEnvironment.getApplication()).dns().lookup(host).get(0).getHostAddress();
        } catch (UnknownHostException e) {
            return "unknown";
        }
    }

    @Test
    public void dohAnswersAreCached() {
        int before = doh.getRequestCount();
        assertEquals("192.0.2.7", lookup("tv.example.com"));
        int asked = doh.getRequestCount();
        assertTrue(asked > before);
        assertEquals("192.0.2.7", lookup("tv.example.com"));
        // No new request, so the second answer came from the cache.
        assertEquals(asked, doh.getRequestCount());
    }

    @Test
    public void systemResolverAnswersWhereDohMustNot() {
        int before = doh.getRequestCount();
        assertEquals("127.0.0.1", lookup("127.0.0.1"));
        // Normalizes the expanded IPv6 loopback form that getHostAddress may return.
        assertEquals("::1", lookup("::1").replace("0:0:0:0:0:0:0:1", "::1"));
        assertEquals("127.0.0.1", lookup("localhost"));
        assertEquals("127.0.0.3", lookup("printer.local"));
        SecureDns.setEnabled(app, false);
        assertEquals("127.0.0.2", lookup("tv.example.com"));
        // IP literals, localhost and .local names never reach the DoH server, even while it is
        // enabled.
        assertEquals(before, doh.getRequestCount());
    }

    @Test
    public void aDohFailureSkipsDohForAWhileButAnUnknownNameDoesNot() {
        // NXDOMAIN surfaces as UnknownHostException but does not start the back-off, as the next
        // DoH answer shows.
        assertEquals("unknown", lookup("missing.example.com"));
        assertEquals("192.0.2.7", lookup("news.example.com"));

        failing = true;
        assertEquals("127.0.0.2", lookup("tv.example.com"));
        failing = false;
        int asked = doh.getRequestCount();
        // The server is healthy again, yet the name comes from the hosts file with no request and
        // without its earlier DoH answer, so the back-off is still in force.
        assertEquals("127.0.0.4", lookup("news.example.com"));
        assertEquals(asked, doh.getRequestCount());
    }

    @Test
    public void setEnabledPersistsEmptiesTheCacheAndDropsIdleConnections() throws Exception {
        OkHttpClient client = SecureDns.client(app);
        client.newCall(new Request.Builder().url("http://127.0.0.1:" + doh.getPort() + "/").build()).execute().close();
        // The plain call leaves one idle connection to the server in the pool.
        assertEquals(1, client.connectionPool().idleConnectionCount());
        assertEquals("192.0.2.7", lookup("tv.example.com"));
        int asked = doh.getRequestCount();

        SecureDns.setEnabled(app, false);
        SharedPreferences prefs = app.getSharedPreferences("lp", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("secureDns", true));
        assertEquals(0, client.connectionPool().idleConnectionCount());
        SecureDns.setEnabled(app, true);
        assertTrue(prefs.getBoolean("secureDns", false));
        assertEquals("192.0.2.7", lookup("tv.example.com"));
        // The toggle emptied the cache, so tv.example.com is asked again.
        assertTrue(doh.getRequestCount() > asked);

        java.lang.reflect.Field loaded = SecureDns.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // Clearing the private loaded flag makes the next init read the preference again.
        loaded.set(null, false);
        prefs.edit().putBoolean("secureDns", false).commit();
        SecureDns.init(app);
        prefs.edit().putBoolean("secureDns", true).commit();
        SecureDns.init(app);
        // The second init keeps the state from the first, so the preference is read only once per
        // load.
        assertFalse(SecureDns.isEnabled());
    }
}
