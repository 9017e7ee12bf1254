/*
 * Checks RouteInterceptor's dispatch over two routes that share a host and a prefix. The first
 * target records each relative path it is asked for and answers only under "img/"; the second
 * answers every path with the page. Requests with another scheme, host or prefix get null without
 * any target being asked, and DorveRia rejects prefixes that do not both start and end with a
 * slash.
 */
package app.dorveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteInterceptorTest {
    private final WebResourceResponse image = new WebResourceResponse("image/png", null, null);
    private final WebResourceResponse page = new WebResourceResponse("text/html", "utf-8", null);
    private final List<String> asked = new ArrayList<>();

    /**
     * Both routes are checked in list order; JUnit makes a new instance for each test, so asked
     * starts empty every time.
     */
    private RouteInterceptor interceptor() {
        ArrayList<DorveRia> routes = new ArrayList<>();
        routes.add(new DorveRia("app.local", "/assets/", path -> {
            asked.add(path);
            return path.startsWith("img/") ? image : null;
        }));
        routes.add(new DorveRia("app.local", "/assets/", path -> page));
        return new RouteInterceptor(routes);
    }

    @Test
    public void matchingRouteServesTheRelativePath() {
        assertSame(image, interceptor().intercept(Uri.parse("https://app.local/assets/img/a.png")));
        // The prefix "/assets/" is stripped whole, so "/assets/img/a.png" reaches the target as
        // "img/a.png".
        assertEquals(List.of("img/a.png"), asked);
    }

    @Test
    public void aNullResponseFallsThroughToLaterRoutes() {
        assertSame(page, interceptor().intercept(Uri.parse("http://app.local/assets/index.html")));
        // The first route was asked and returned null for "index.html", so the second route's page
        // is served.
        assertEquals(List.of("index.html"), asked);
    }

    @Test
    public void otherSchemesHostsAndPrefixesAreNotMatched() {
        RouteInterceptor interceptor = interceptor();
        // http and https both match, but the file scheme does not.
        assertNull(interceptor.intercept(Uri.parse("file://app.local/assets/img/a.png")));
        assertNull(interceptor.intercept(Uri.parse("https://cdn.local/assets/img/a.png")));
        assertNull(interceptor.intercept(Uri.parse("https://app.local/static/img/a.png")));
        // None of the three requests reached the first target.
        assertEquals(List.of(), asked);
    }

    @Test
    public void prefixesMustBeWrappedInSlashes() {
        for (String prefix : new String[]{"", "assets/", "/assets"}) {
            assertThrows(IllegalArgumentException.class, () -> new DorveRia("app.local", prefix, path -> null));
        }
    }
}
