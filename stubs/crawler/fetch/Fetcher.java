/*
 * Stand-in for the connector host's contract for fetcher classes: the host creates the type's
 * fetcher class and has it fetch one URL of the data source with the data source's properties.
 */
package crawler.fetch;

import java.util.Map;

public interface Fetcher {
  Map<String, Object> fetch(String url, Map<String, String> properties) throws Exception;
}
