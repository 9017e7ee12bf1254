package app.dorveria;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;

/**
 * Takes care of {@link DorveRia}s:
 * matches incoming requests against the given routes and returns the first response found.
 */
public final class RouteInterceptor {

  public final ArrayList<DorveRia> routes;

  public RouteInterceptor(ArrayList<DorveRia> routes) {
    this.routes = routes;
  }

  /**
   * Routes are tried in list order and the first non-null response wins; null means no route
   * produced one.
   */
  public final WebResourceResponse intercept(Uri requestUri) {
    for (DorveRia route : routes) {
      RouteTarget target = route.target;
      String path = route.pathPrefix;
      if (requestUri.getScheme().equals("http") && !route.allowHttp) {
        target = null;
      }
      // Only HTTP and HTTPS requests are matched.
      else if (!requestUri.getScheme().equals("http") && !requestUri.getScheme().equals("https")) {
        target = null;
      }

      // Match route by domain name
      else if (!requestUri.getAuthority().equals(route.host)) {
        target = null;
      }

      // Match route by path prefix
      else if (!requestUri.getPath().startsWith(path)) {
        target = null;
      }

      // Not the route we're looking for.
      if (target == null) {
        continue;
      }

      // Strips the prefix, e.g. prefix "/assets/" and path "/assets/img/a.png" give "img/a.png".
      final String relativePath = requestUri.getPath().replaceFirst(path, "");

      // The route's target serves the path relative to its prefix.
      final WebResourceResponse response = target.handle(relativePath);
      // A matching route with no response falls through to the later routes.
      if (response != null) {
        return response;
      }
    }
    return null;
  }
}
