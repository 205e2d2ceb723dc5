package crawler.fetch.impl.sharepoint;

import crawler.fetch.Fetcher;

import java.util.Map;

public class SharepointFetcher implements Fetcher {
  @Override
  public Map<String, Object> fetch(String url, Map<String, String> properties) throws Exception {
    throw new UnsupportedOperationException("TODO");
  }
}
