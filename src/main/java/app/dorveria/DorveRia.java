package app.dorveria;

/**
 * Defines a serving path for the WebView.
 * <p>
 * Requests whose host and path prefix match are handed to the route's target.
 */
public final class DorveRia {

  /**
   * Domain name to match.
   */
  public final String host;

  /**
   * Path prefix to match.
   * <p>
   * Should start and end with a slash {@code /}
   */
  public final String pathPrefix;

  /**
   * Whether plain HTTP requests may match this route.
   */
  public final boolean allowHttp;

  public final RouteTarget target;

  /**
   * Rejects prefixes not wrapped in slashes; an empty prefix fails the first check before
   * charAt(0) could throw.
   */
  public DorveRia(String host, String pathPrefix, RouteTarget target) {
    if (pathPrefix.isEmpty() || pathPrefix.charAt(0) != '/') {
      throw new IllegalArgumentException("Path should start with a slash '/'.");
    }
    if (!pathPrefix.endsWith("/")) {
      throw new IllegalArgumentException("Path should end with a slash '/'");
    }
    this.host = host;
    this.pathPrefix = pathPrefix;
    // This constructor always allows plain HTTP.
    this.allowHttp = true;
    this.target = target;
  }
}
