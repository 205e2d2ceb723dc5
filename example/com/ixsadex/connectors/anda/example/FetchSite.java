/*
 * Command-line driver that parses the trailing name=value arguments, picks the crawler type that
 * accepts the URL and prints that type's title, form groups and security-trimming setting. It then
 * creates the type's fetcher reflectively and prints each result entry. run returns the status
 * that main passes to System.exit: 0 on success, 2 for bad arguments or when no type matches, and
 * 1 when creating or running the fetcher throws.
 */
package com.ixsadex.connectors.anda.example;

import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.type.SharepointAndaType;
import com.ixsadex.connectors.anda.type.SharepointOnlineAndaType;

import crawler.fetch.Fetcher;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does a connector host's part for one URL: picks the crawler type that accepts it, shows the
 * type's form, creates its fetcher and prints what the fetcher reads from the site.
 * Arguments: the URL, then the data source's properties as name=value.
 */
public class FetchSite {

  /**
   * The process exit status is run's return value, so bad arguments (2) and fetch failures (1) can
   * be told apart.
   */
  public static void main(String[] args) {
    System.exit(run(args));
  }

  private static int run(String[] args) {
    if (args.length == 0) {
      System.err.println("Usage: FetchSite URL [name=value ...]");
      return 2;
    }
    // LinkedHashMap keeps the properties in argument order, and a repeated name keeps its last
    // value.
    Map<String, String> properties = new LinkedHashMap<>();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      // eq < 1 rejects a missing '=' (-1) and an empty name ('=x' gives 0), while 'a=' is kept
      // with an empty value.
      if (eq < 1) {
        System.err.println("Not a name=value property: " + args[i]);
        return 2;
      }
      properties.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    AndaType type = null;
    // Every candidate is tried and the last one that accepts wins, so a URL accepted by both ends
    // up with the Online type.
    for (AndaType candidate : List.of(new SharepointAndaType(), new SharepointOnlineAndaType())) {
      if (candidate.canHandleInput(args[0])) {
        type = candidate;
      }
    }
    if (type == null) {
      System.err.println("No crawler type accepts " + args[0] + ": give an http or https URL of a Sharepoint site.");
      return 2;
    }
    System.out.println("Type: " + type.getTitle());
    System.out.println("Form:");
    for (Map.Entry<String, String[]> group : type.getForm().entrySet()) {
      System.out.println("  " + group.getKey() + ": " + String.join(", ", group.getValue()));
    }
    System.out.println("  Security trimming: " + (type.isSecurityTrimmingEnabled() ? "on" : "off"));
    try {
      // The fetcher class needs an accessible no-argument constructor, and any reflection failure
      // lands in the catch below with status 1.
      Fetcher fetcher = type.getFetcherClass().getDeclaredConstructor().newInstance();
      Map<String, Object> result = fetcher.fetch(args[0], properties);
      System.out.println("Result:");
      for (Map.Entry<String, Object> entry : result.entrySet()) {
        System.out.println("  " + entry.getKey() + ":");
        Object value = entry.getValue();
        // A map value prints one entry per line as key=value, a collection prints one element per
        // line, and any other value prints as a single line.
        Collection<?> lines = value instanceof Map ? ((Map<?, ?>) value).entrySet()
            : value instanceof Collection ? (Collection<?>) value : List.of(value);
        for (Object line : lines) {
          System.out.println("    " + line);
        }
      }
      return 0;
    } catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
      // The cause chain is printed because wrapped exceptions such as InvocationTargetException
      // from newInstance carry the real failure in their cause.
      for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
        System.err.println("  caused by: " + cause);
      }
      return 1;
    }
  }
}
