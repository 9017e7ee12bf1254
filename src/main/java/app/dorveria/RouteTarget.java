package app.dorveria;

import android.webkit.WebResourceResponse;

/**
 * The handler of a {@link DorveRia} route.
 */
public interface RouteTarget {

  /**
   * Serves a request whose path is given relative to the route's prefix, or returns null when it
   * has no response for it.
   */
  WebResourceResponse handle(String relativePath);
}
