/*
 * Stand-in for the connector host's check of which crawler type suits an input.
 */
package com.ixsadex.connectors.suggester;

import java.net.URI;
import java.util.function.Predicate;

public class Suggester {

  public enum DataSourceSuggestionChecker implements Predicate<String> {
    /** An http(s) URL whose host ends with .sharepoint.com. */
    SHAREPOINT_ONLINE {
      @Override
      public boolean test(String input) {
        String host = httpHost(input);
        return host != null && host.endsWith(".sharepoint.com");
      }
    },
    /** Any other http(s) URL. */
    SHAREPOINT {
      @Override
      public boolean test(String input) {
        return httpHost(input) != null && !SHAREPOINT_ONLINE.test(input);
      }
    };

    private static String httpHost(String input) {
      try {
        URI uri = new URI(input.trim());
        String scheme = uri.getScheme();
        if (uri.getHost() != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
          return uri.getHost().toLowerCase();
        }
      } catch (Exception e) {
        // not a URL
      }
      return null;
    }
  }
}
