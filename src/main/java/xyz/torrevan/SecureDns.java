package xyz.torrevan;

import a0.b_2;

import android.content.Context;
import android.content.SharedPreferences;

import e2.m_2;
import e2.p_2;
import e2.q_2;
import e2.s_2;
import e2.t_2;
import e2.u;

import f2.a_2;

import j2.n_2;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import l1.f_2;

/**
 * Hostname resolver that asks cloudflare-dns.com over HTTPS when enabled, caches answers, and
 * falls back to the system resolver. All callers share one instance.
 */
public final class SecureDns implements m_2 {
    /**
     * After a DoH failure other than UnknownHostException, DoH is skipped for 60 s.
     */
    private static final long DOWN_MS = 60000;
    private static final String KEY = "secureDns";
    private static final String PREFS = "lp";
    /**
     * Cached DoH answers are used for 5 minutes.
     */
    private static final long TTL_MS = 300000;
    private static volatile u client;
    private static volatile a_2 doh;
    private static final SecureDns INSTANCE = new SecureDns();
    private static final Map<String, Entry> cache = new ConcurrentHashMap();
    /**
     * Stays true until init or setEnabled reads or sets the stored preference.
     */
    private static volatile boolean enabled = true;
    private static volatile boolean loaded = false;
    private static volatile long dohDownUntil = 0;

    public static final class Entry {
        final List<InetAddress> addrs;
        final long until;

        public Entry(List<InetAddress> addrs, long until) {
            this.addrs = addrs;
            this.until = until;
        }
    }

    private SecureDns() {
    }

    /**
     * The shared client is built once, using double-checked locking on the volatile field, and
     * resolves every host through this class.
     */
    public static u client(Context context) {
        init(context);
        if (client == null) {
            synchronized (SecureDns.class) {
                if (client == null) {
                    t_2 c = new t_2();
                    SecureDns dns = INSTANCE;
                    w1.c_2.e(dns, "dns");
                    if (!dns.equals(c.k)) {
                        c.z = null;
                    }
                    c.k = dns;
                    TimeUnit timeUnit = TimeUnit.SECONDS;
                    c.a(20L, timeUnit);
                    c.b(180L, timeUnit);
                    c.h = true;
                    c.i = true;
                    client = new u(c);
                }
            }
        }
        return client;
    }

    /**
     * The DoH client is built once. Its own server name resolves from the fixed bootstrap
     * addresses and not through lookup here, which would call doh() again.
     */
    private static a_2 doh() throws UnknownHostException {
        if (doh == null) {
            synchronized (SecureDns.class) {
                if (doh == null) {
                    t_2 bootstrapBuilder = new t_2();
                    TimeUnit timeUnit = TimeUnit.SECONDS;
                    bootstrapBuilder.a(4L, timeUnit);
                    bootstrapBuilder.b(4L, timeUnit);
                    u bootstrapClient = new u(bootstrapBuilder);
                    p_2 urlBuilder = new p_2();
                    urlBuilder.c(null, "https://cloudflare-dns.com/dns-query");
                    q_2 dohUrl = urlBuilder.a();
                    List<InetAddress> bootstrap = Arrays.asList(
                            InetAddress.getByAddress("cloudflare-dns.com", new byte[]{1, 1, 1, 1}),
                            InetAddress.getByAddress("cloudflare-dns.com", new byte[]{1, 0, 0, 1})
                    );
                    t_2 dohBuilder = bootstrapClient.a();
                    s_2 d = a_2.d;
                    m_2 bootstrapDns;
                    if (bootstrap != null) {
                        String dnsHostname = dohUrl.d;
                        w1.c_2.e(dnsHostname, "dnsHostname");
                        b_2 bootstrapResolver = new b_2();
                        bootstrapDns = bootstrapResolver;
                        bootstrapResolver.b = dnsHostname;
                        bootstrapResolver.c = bootstrap;
                    } else {
                        bootstrapDns = m_2.a;
                    }
                    if (!bootstrapDns.equals(dohBuilder.k)) {
                        dohBuilder.z = null;
                    }
                    dohBuilder.k = bootstrapDns;
                    doh = new a_2(new u(dohBuilder), dohUrl);
                }
            }
        }
        return doh;
    }

    /**
     * The stored preference is read only once per process; later calls return at once.
     */
    public static void init(Context context) {
        if (loaded) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        enabled = prefs.getBoolean(KEY, true);
        loaded = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static boolean isIpLiteral(String host) {
        return host.indexOf(58) >= 0 || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, 0);
    }

    /**
     * The new setting is persisted, and both the cache and the 60 s down window are cleared.
     * Pooled connections with an empty p are dropped so new connections resolve under the new
     * setting; the others stay.
     */
    public static void setEnabled(Context context, boolean on) {
        enabled = on;
        loaded = true;
        cache.clear();
        dohDownUntil = 0;
        prefs(context).edit().putBoolean(KEY, on).apply();
        u c = client;
        if (c != null) {
            n_2 pool = (n_2) c.c.c;
            Iterator it = pool.d.iterator();
            w1.c_2.d(it, "connections.iterator()");
            while (it.hasNext()) {
                j2.m_2 conn = (j2.m_2) it.next();
                w1.c_2.d(conn, "connection");
                Socket socketToClose = null;
                synchronized (conn) {
                    if (conn.p.isEmpty()) {
                        it.remove();
                        conn.j = true;
                        socketToClose = conn.d;
                        w1.c_2.b(socketToClose);
                    }
                }
                // The socket is closed after the connection's lock is released.
                if (socketToClose != null) {
                    g2.b_2.d(socketToClose);
                }
            }
            if (pool.d.isEmpty()) {
                pool.b.a();
            }
        }
    }

    @Override // e2.m_2
    public List<InetAddress> lookup(String hostname) {
        try {
            long now = System.currentTimeMillis();
            // Lookups skip DoH and go straight to the system resolver when disabled, for IP
            // literals, "localhost", ".local" names, or inside the down window.
            if (enabled && !isIpLiteral(hostname) && !"localhost".equals(hostname) && !hostname.endsWith(".local") && now >= dohDownUntil) {
                Map<String, Entry> map = cache;
                Entry hit = map.get(hostname);
                if (hit != null && hit.until > now) {
                    return hit.addrs;
                }
                try {
                    List<InetAddress> doh = doh().lookup(hostname);
                    // An empty DoH answer is not cached and falls through to the system resolver.
                    if (!((ArrayList) doh).isEmpty()) {
                        // The cache is bounded by clearing it entirely once it holds more than 500
                        // entries.
                        if (map.size() > 500) map.clear();
                        map.put(hostname, new Entry(doh, now + TTL_MS));
                        return doh;
                    }
                } catch (Exception e) {
                    // A name that does not exist does not mark DoH as down. Any failure still
                    // falls through to the system lookup.
                    if (!(e instanceof UnknownHostException)) dohDownUntil = now + DOWN_MS;
                }
                try {
                    InetAddress[] allByName = InetAddress.getAllByName(hostname);
                    w1.c_2.d(allByName, "getAllByName(hostname)");
                    return f_2.g0(allByName);
                } catch (NullPointerException e2) {
                    UnknownHostException unknown = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
                    unknown.initCause(e2);
                    throw unknown;
                }
            }
            w1.c_2.e(hostname, "hostname");
            try {
                InetAddress[] allByName2 = InetAddress.getAllByName(hostname);
                w1.c_2.d(allByName2, "getAllByName(hostname)");
                return f_2.g0(allByName2);
            } catch (NullPointerException e3) {
                UnknownHostException unknown2 = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
                unknown2.initCause(e3);
                throw unknown2;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
