package xyz.torrevan;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * Hostname resolver that asks cloudflare-dns.com over HTTPS when enabled, caches answers, and
 * falls back to the system resolver. All callers share one instance.
 */
public final class SecureDns implements Dns {
    /**
     * System property that points DoH at another server (runs and tests on this machine); that
     * server's host then resolves through the system resolver.
     */
    static final String URL_PROPERTY = "torrevan.doh.url";
    /**
     * After a DoH failure other than a name that does not exist, DoH is skipped for 60 s.
     */
    private static final long DOWN_MS = 60000;
    private static final String KEY = "secureDns";
    private static final String PREFS = "lp";
    /**
     * Cached DoH answers are used for 5 minutes.
     */
    private static final long TTL_MS = 300000;
    private static volatile OkHttpClient client;
    private static volatile DnsOverHttps doh;
    private static final SecureDns INSTANCE = new SecureDns();
    private static final Map<String, Entry> cache = new ConcurrentHashMap<>();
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
    public static OkHttpClient client(Context context) {
        init(context);
        if (client == null) {
            synchronized (SecureDns.class) {
                if (client == null) {
                    OkHttpClient.Builder c = new OkHttpClient.Builder();
                    c.dns(INSTANCE);
                    c.connectTimeout(20L, TimeUnit.SECONDS);
                    c.readTimeout(180L, TimeUnit.SECONDS);
                    c.followRedirects(true);
                    c.followSslRedirects(true);
                    client = c.build();
                }
            }
        }
        return client;
    }

    /**
     * The DoH client is built once. Its own server name resolves from the fixed bootstrap
     * addresses (through the system resolver when URL_PROPERTY is set) and not through lookup
     * here, which would call doh() again.
     */
    private static DnsOverHttps doh() throws UnknownHostException {
        if (doh == null) {
            synchronized (SecureDns.class) {
                if (doh == null) {
                    OkHttpClient.Builder bootstrapBuilder = new OkHttpClient.Builder();
                    bootstrapBuilder.connectTimeout(4L, TimeUnit.SECONDS);
                    bootstrapBuilder.readTimeout(4L, TimeUnit.SECONDS);
                    OkHttpClient bootstrapClient = bootstrapBuilder.build();
                    String local = System.getProperty(URL_PROPERTY);
                    HttpUrl dohUrl = HttpUrl.get(local != null ? local : "https://cloudflare-dns.com/dns-query");
                    List<InetAddress> bootstrap = local != null ? null : Arrays.asList(
                            InetAddress.getByAddress("cloudflare-dns.com", new byte[]{1, 1, 1, 1}),
                            InetAddress.getByAddress("cloudflare-dns.com", new byte[]{1, 0, 0, 1})
                    );
                    DnsOverHttps.Builder dohBuilder = new DnsOverHttps.Builder().client(bootstrapClient).url(dohUrl);
                    // Without bootstrap addresses the DoH host resolves through the system resolver.
                    if (bootstrap != null) {
                        dohBuilder.bootstrapDnsHosts(bootstrap);
                    }
                    doh = dohBuilder.build();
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
        return host.indexOf(':') >= 0 || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The new setting is persisted, and both the cache and the 60 s down window are cleared.
     * Idle pooled connections are dropped so new connections resolve under the new setting;
     * connections in use stay.
     */
    public static void setEnabled(Context context, boolean on) {
        enabled = on;
        loaded = true;
        cache.clear();
        dohDownUntil = 0;
        prefs(context).edit().putBoolean(KEY, on).apply();
        OkHttpClient c = client;
        if (c != null) {
            c.connectionPool().evictAll();
        }
    }

    @Override
    public List<InetAddress> lookup(String hostname) {
        try {
            long now = System.currentTimeMillis();
            // Lookups skip DoH and go straight to the system resolver when disabled, for IP
            // literals, "localhost", ".local" names, or inside the down window.
            if (enabled && !isIpLiteral(hostname) && !"localhost".equals(hostname) && !hostname.endsWith(".local") && now >= dohDownUntil) {
                Entry hit = cache.get(hostname);
                if (hit != null && hit.until > now) {
                    return hit.addrs;
                }
                try {
                    List<InetAddress> addresses = doh().lookup(hostname);
                    // An empty DoH answer is not cached and falls through to the system resolver.
                    if (!addresses.isEmpty()) {
                        // The cache is bounded by clearing it entirely once it holds more than 500
                        // entries.
                        if (cache.size() > 500) cache.clear();
                        cache.put(hostname, new Entry(addresses, now + TTL_MS));
                        return addresses;
                    }
                } catch (Exception e) {
                    // A name that does not exist does not mark DoH as down; DnsOverHttps reports
                    // any other failure as an UnknownHostException caused by it. Any failure still
                    // falls through to the system lookup.
                    if (!(e instanceof UnknownHostException) || e.getCause() != null) dohDownUntil = now + DOWN_MS;
                }
                try {
                    InetAddress[] allByName = InetAddress.getAllByName(hostname);
                    return Arrays.asList(allByName);
                } catch (NullPointerException e) {
                    UnknownHostException unknown = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
                    unknown.initCause(e);
                    throw unknown;
                }
            }
            try {
                InetAddress[] allByName = InetAddress.getAllByName(hostname);
                return Arrays.asList(allByName);
            } catch (NullPointerException e) {
                UnknownHostException unknown = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
                unknown.initCause(e);
                throw unknown;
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
